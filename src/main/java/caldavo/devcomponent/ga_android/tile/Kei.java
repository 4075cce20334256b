/*
 * Reads a number and up to two rectangles, EXTENTBL and EXTENTXY, from an XML element. Each
 * rectangle is filled from its L, B, R and T children, and contains tests a point against either
 * one. The getters return clones, so callers cannot change the stored extents.
 */
package caldavo.devcomponent.ga_android.tile;

import caldavo.devcomponent.ga_android.utility.DPoint;
import caldavo.devcomponent.ga_android.utility.DRect;
import caldavo.devcomponent.ga_android.utility.XmlAttribute;
import caldavo.devcomponent.ga_android.utility.XmlNode;

class Kei {
	private int no = 0;
	private DRect extent_bl = null;
	private DRect extent_xy = null;

	Kei(XmlNode node) {
		for (XmlAttribute attr : node.getAttributes()) {
			// The NO attribute is matched case-insensitively and stays 0 when absent; a
			// non-integer value makes parseInt throw.
			if (attr.getKey().toUpperCase().equals("NO")) {
				this.no = Integer.parseInt(attr.value);
			}
		}

		for (XmlNode child : node.getChildNodes()) {
			String name = child.getTagName().toUpperCase();
			DRect rect = null;
			if (name.equals("EXTENTBL")) {
				this.extent_bl = new DRect();
				rect = this.extent_bl;
			}
			else if (name.equals("EXTENTXY")) {
				this.extent_xy = new DRect();
				rect = this.extent_xy;
			}

			if (rect != null) {
				// A missing L, B, R or T child leaves that side as the new DRect set it.
				for (XmlNode grandson : child.getChildNodes()) {
					name = grandson.getTagName().toUpperCase();
					if (name.equals("L")) {
						rect.left = Double.parseDouble(grandson.innerText);
					}
					else if (name.equals("B")) {
						rect.bottom = Double.parseDouble(grandson.innerText);
					}
					else if (name.equals("R")) {
						rect.right = Double.parseDouble(grandson.innerText);
					}
					else if (name.equals("T")) {
						rect.top = Double.parseDouble(grandson.innerText);
					}
				}
			}
		}
	}

	int getNo() {
		return this.no;
	}

	DRect getExtentBL() {
		return (this.extent_bl == null) ? null : this.extent_bl.clone();
	}

	DRect getExtentXY() {
		return (this.extent_xy == null) ? null : this.extent_xy.clone();
	}

	boolean contains(DPoint point) {
		// The same coordinates are tested against EXTENTBL first, then against EXTENTXY only if
		// that fails; the result is false when both are absent.
		boolean ret = false;
		if (this.extent_bl != null) {
			ret = this.extent_bl.contains(point.x, point.y);
		}

		if ( ! ret && this.extent_xy != null) {
			ret = this.extent_xy.contains(point.x, point.y);
		}
		return ret;
	}
}
