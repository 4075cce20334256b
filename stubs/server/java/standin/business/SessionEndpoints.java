/*
 * Business web service stand-in, session group: version check (+ the APK it points at), login, logout, password
 * change, terminal settings up/down and the installed app version. Passwords arrive encrypted with the app's own
 * ComCipher rule (key = user id) and are decrypted with it.
 */
package standin.business;

import static standin.business.BusinessServer.str;

import com.caldavo.system.CALDAVOLocationService.common.ComCipher;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class SessionEndpoints implements BusinessServer.Endpoints {

    /** Sets the version GetAndroidVersion reports (null or "" = no version, code 12). */
    public static void setAndroidVersion(String version) {
        BusinessServer s = BusinessServer.start();
        synchronized (s) {
            s.data.getAsJsonObject("android").addProperty("Version", version);
        }
    }

    @Override
    public void register(BusinessServer s) {
        s.on("GetAndroidVersion", c -> {
            JsonObject android = s.data.getAsJsonObject("android");
            String version = str(android, "Version");
            if (version == null || version.isEmpty()) {
                throw new BusinessServer.Refused("12", "no version");
            }
            File apk = new File(str(android, "ApkFile"));
            String name = "CALDAVOLocationService.apk";
            c.put("Version", version);
            c.put("DownloadUrl", s.publish("apk/" + version + "/" + name, apk.exists() ? Files.readAllBytes(apk.toPath()) : new byte[0]));
        });

        s.on("LoginCertify", c -> {
            String userId = c.param("iUserId");
            JsonObject user = s.find("users", "UserId", userId);
            if (user == null || !str(s.company(user), "CompanyId").equals(c.param("iCompanyId"))
                    || !str(user, "Password").equals(ComCipher.getInstance().Dencrypt(userId, c.param("iPassword")))) {
                throw new BusinessServer.Refused("20", "login failed");
            }
            Long days = daysLeft(str(user, "PasswordLimitDate"));
            if (days != null && days < 0) {
                throw new BusinessServer.Refused("21", "password expired");
            }
            recordStatus(s, c, user);
            JsonObject company = s.company(user);
            JsonObject car = s.find("cars", "CarId", str(user, "CarId"));
            c.put("UserName", str(user, "UserName"));
            c.put("PLSKey", s.login(user));
            c.put("UserAuthority", str(user, "UserAuthority"));
            c.put("AuthorityId", str(user, "AuthorityId"));
            c.put("CarId", car == null ? "" : str(car, "CarId"));
            c.put("CarName", car == null ? "" : str(car, "CarName"));
            c.put("CarNo", car == null ? "" : str(car, "CarNo"));
            c.put("StatusNo", str(user, "StatusNo"));
            c.put("LbsRegistrationId", str(user, "LbsRegistrationId"));
            c.put("LbsAuthKey", str(user, "LbsAuthKey"));
            c.put("PointSendInterval", str(user, "PointSendInterval"));
            c.put("CompanyLatitude", company.get("Latitude").getAsDouble());
            c.put("CompanyLongitude", company.get("Longitude").getAsDouble());
            if (days != null && days <= 7) {
                c.reply.addProperty("ResultCode", "22");
                c.put("LimitDays", days);
            }
        });

        s.on("Logout", c -> {
            recordStatus(s, c, c.user());
            s.sessions.remove(c.param("iPlsKey"));
        });

        s.on("ModifyPassword", c -> {
            JsonObject user = c.user();
            String password = ComCipher.getInstance().Dencrypt(str(user, "UserId"), c.param("iPassword"));
            if (password.isEmpty()) {
                throw new BusinessServer.Refused("10", "password missing");
            }
            Calendar limit = Calendar.getInstance();
            limit.add(Calendar.DATE, s.company(user).get("PasswordValidDays").getAsInt());
            user.addProperty("Password", password);
            user.addProperty("PasswordLimitDate", new SimpleDateFormat("yyyy/MM/dd").format(limit.getTime()));
        });

        // Values sent empty (login sends only AutoLoginType) leave the stored ones as they are.
        s.on("UploadTerminalSetting", c -> {
            JsonObject user = c.user();
            if (!user.has("TerminalSetting")) {
                user.add("TerminalSetting", new JsonObject());
            }
            for (JsonElement row : c.jsonList("iTERMINALSETTING", "TERMINAL_SETTING")) {
                for (Map.Entry<String, JsonElement> e : row.getAsJsonObject().entrySet()) {
                    if (!e.getValue().getAsString().isEmpty()) {
                        user.getAsJsonObject("TerminalSetting").add(e.getKey(), e.getValue());
                    }
                }
            }
        });

        s.on("DownloadTerminalSetting", c -> {
            JsonArray rows = new JsonArray();
            if (c.user().has("TerminalSetting")) {
                rows.add(c.user().getAsJsonObject("TerminalSetting").deepCopy());
            }
            c.put("TERMINAL_SETTING", rows);
        });

        s.on("UploadApplicationVersion", c -> {
            JsonArray rows = c.jsonList("iAPPLICATIONVERSION", "APPLICATION_VERSION");
            if (rows.size() == 0) {
                throw new BusinessServer.Refused("10", "InstallVersion missing");
            }
            c.user().add("InstallVersion", rows.get(0).getAsJsonObject().get("InstallVersion"));
        });
    }

    /** Days from today to the limit date (yyyy/MM/dd), or null when the user has none. */
    private static Long daysLeft(String limitDate) throws Exception {
        if (limitDate == null) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd");
        Date today = f.parse(f.format(new Date()));
        return Math.round((f.parse(limitDate).getTime() - today.getTime()) / 86400000.0);
    }

    /** Keeps the STATUS rows a login/logout sends in the state's status history, with the user and page. */
    static void recordStatus(BusinessServer s, BusinessServer.Call c, JsonObject user) {
        for (JsonElement row : c.jsonList("iSTATUS", "STATUS")) {
            JsonObject r = row.getAsJsonObject().deepCopy();
            r.addProperty("UserId", str(user, "UserId"));
            r.addProperty("Page", c.page);
            s.rows("statusHistory").add(r);
            if (r.has("StatusNo")) {
                user.add("StatusNo", r.get("StatusNo"));
            }
        }
    }
}
