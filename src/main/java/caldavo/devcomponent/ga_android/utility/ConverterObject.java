/*
 * Mutable scratch for bl2bl: geodetic result plus Cartesian coordinates before and after the datum
 * shift.
 */
package caldavo.devcomponent.ga_android.utility;

class ConverterObject
{
    double latitude;
    double longitude;
    double height;

    double stageOneX;
    double stageOneY;
    double stageOneZ;

    double stageTwoX;
    double stageTwoY;
    double stageTwoZ;
}
