/*
 * Marks controls for styling by toggling CSS style classes and a fixed set of pseudo-classes.
 * checkPrice compares a current value to a base, while checkPct and checkSecMessage choose from a
 * sign or a flag; all three switch only the rise and fall pseudo-classes. make() turns on exactly
 * one listed pseudo-class and turns off the other listed ones.
 */
package cms.tmx.javafx.utils;

import java.util.Arrays;
import java.util.List;

import javafx.css.PseudoClass;
import javafx.scene.control.Control;

public class CssUtils {
	static PseudoClass pcRise = PseudoClass.getPseudoClass("rise");
	static PseudoClass pcfall = PseudoClass.getPseudoClass("fall");
	static PseudoClass pcBold = PseudoClass.getPseudoClass("bold");
	static PseudoClass pcBlue = PseudoClass.getPseudoClass("btnBlue");
	static PseudoClass pcYellow = PseudoClass.getPseudoClass("yellow");
	static PseudoClass pcPink = PseudoClass.getPseudoClass("pink");

	/**
	 * make() walks only this list, so a pseudo-class left out of it is never switched off by
	 * make().
	 */
	final static List<PseudoClass> listPc = Arrays.asList(pcRise, pcfall, pcBold, pcBlue, pcYellow, pcPink);

	private static final double PRICE_ZERO = 0;

	public static void priceTag(Control ctrl) {
		addStyleClass(ctrl, "priceTag");
	}

	/**
	 * 添加css标记
	 */
	public static void addStyleClass(Control ctrl, String sc) {
		// Removing first keeps the class from being listed twice, since the style class list
		// accepts duplicates.
		ctrl.getStyleClass().remove(sc);
		ctrl.getStyleClass().add(sc);
	}

	/**
	 * 移除css标记
	 */
	public static void removeStyleClass(Control ctrl, String sc) {
		ctrl.getStyleClass().remove(sc);
	}

	public static void checkPrice(Control ctrl, double base, double now) {
		// A zero on either side counts as no comparison: base 10 and now 0 clear both rise and
		// fall. A NaN input matches no branch and leaves the earlier state in place.
		if ((base == PRICE_ZERO) || (now == PRICE_ZERO) || (base == now)) {
			ctrl.pseudoClassStateChanged(pcRise, false);
			ctrl.pseudoClassStateChanged(pcfall, false);
		} else if (now > base) {
			ctrl.pseudoClassStateChanged(pcRise, true);
			ctrl.pseudoClassStateChanged(pcfall, false);
		} else if (now < base) {
			ctrl.pseudoClassStateChanged(pcRise, false);
			ctrl.pseudoClassStateChanged(pcfall, true);
		}
	}

	public static void boldPrice(Control ctrl) {
		ctrl.pseudoClassStateChanged(pcBold, true);
	}

	public static void checkPct(Control ctrl, double base) {
		if (base == PRICE_ZERO) {
			ctrl.pseudoClassStateChanged(pcRise, false);
			ctrl.pseudoClassStateChanged(pcfall, false);
		} else if (base > PRICE_ZERO) {
			ctrl.pseudoClassStateChanged(pcRise, true);
			ctrl.pseudoClassStateChanged(pcfall, false);
		} else if (base < PRICE_ZERO) {
			ctrl.pseudoClassStateChanged(pcRise, false);
			ctrl.pseudoClassStateChanged(pcfall, true);
		}
	}

	/**
	 * A warning reuses the rise pseudo-class; no warning clears both rise and fall.
	 */
	public static void checkSecMessage(Control ctrl, boolean warning) {
		if (warning) {
			ctrl.pseudoClassStateChanged(pcRise, true);
			ctrl.pseudoClassStateChanged(pcfall, false);
		} else {
			ctrl.pseudoClassStateChanged(pcRise, false);
			ctrl.pseudoClassStateChanged(pcfall, false);
		}
	}

	public static void makeRise(Control ctrl) {
		make(ctrl, pcRise);
	}

	public static void makeFall(Control ctrl) {
		make(ctrl, pcfall);
	}

	/**
	 * A null pseudo-class equals no list entry, so every listed pseudo-class is switched off.
	 */
	public static void makeEven(Control ctrl) {
		make(ctrl, null);
	}

	public static void makeBlue(Control ctrl) {
		make(ctrl, pcBlue);
	}

	public static void makeYellow(Control ctrl) {
		make(ctrl, pcYellow);
	}

	public static void makePink(Control ctrl) {
		make(ctrl, pcPink);
	}

	public static void make(Control ctrl, PseudoClass pc) {
		listPc.forEach(pClass -> ctrl.pseudoClassStateChanged(pClass, pClass.equals(pc)));
	}
}
