package com.hp.hpl.ccs.jobserver.layout.pdm;

import java.awt.Color;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @Description: A utility class for translating "HTML" colors to CMYK color
 *               space.
 */
public class ColorTranslateUtil {
	// ICC color profile
	ICC_Profile ICC_pf;

	// ICC color space
	ICC_ColorSpace ICC_ClSpace;

	// CMYK fields
	int C = 9;
	int M = 9;
	int Y = 9;
	int K = 9;

	/**
	 * @param <b>RGBColor</b>
	 *            the color to convert clr (java.awt.Color instance)
	 * @return the float array containing C,M,Y,K values
	 */
	public float[] RGBtoCMYK(Color RGBColor) {
		// ICC_ClSpace must be set before either conversion. fromRGB takes components in the 0-1
		// range, and the colour's alpha is not carried into the CMYK result.
		float[] CMYKfloat = ICC_ClSpace.fromRGB(RGBColor.getRGBComponents(null));
		// Each component is stored as a truncated whole percentage, so 0.456 becomes 45. The
		// no-argument CMYKtoRGB reads these values back.
		C = (int) (CMYKfloat[0] * 100);
		M = (int) (CMYKfloat[1] * 100);
		Y = (int) (CMYKfloat[2] * 100);
		K = (int) (CMYKfloat[3] * 100);

		return CMYKfloat;
	}

	/**
	 * @param <b>CMYKfloat</b>
	 *            the C,M,Y,K components
	 * @return the color in the ICC color space
	 */
	public Color CMYKtoRGB(float[] CMYKfloat) {

		// Alpha is fixed at 1.0 (opaque). The array must hold one value per component of the ICC
		// colour space.
		Color RGBColor = new Color(ICC_ClSpace, CMYKfloat, 1.0f);

		// CMYK->RGB

		return RGBColor;
	}

	public Color CMYKtoRGB() {
		// CMYK percentages to float ('1.0')
		float[] CMYKfloat = new float[4];
		// Converts a percentage back to a 0-1 fraction: C = 45 gives 0.45. Because of the
		// truncation in RGBtoCMYK, this round trip can lose up to one percent per component.
		CMYKfloat[0] = 0.01f * C;
		CMYKfloat[1] = 0.01f * M;
		CMYKfloat[2] = 0.01f * Y;
		CMYKfloat[3] = 0.01f * K;
		Color RGBColor = new Color(ICC_ClSpace, CMYKfloat, 1.0f);

		// CMYK->RGB

		return RGBColor;
	}

	/**
	 * The whole string must be hex digits. An empty string fails because + needs at least one
	 * digit. Each call also prints the result to standard output.
	 */
	private static boolean isHex(String str) {
		// Hex digits (ASCII):"0-9","a-f","A-F". This pattern will check the
		// parameter 'str' with the defined Hex digits.
		Pattern p = Pattern.compile("[0-9a-fA-F]+");

		// Match that pattern with 'str' parameter
		Matcher m = p.matcher(str);
		// matches() requires the whole string to match the pattern.
		System.out.println(m.matches()); // print true or false

		return m.matches(); // Return true or false
	}

	///////Converting Hex format to CMYK//////////////////
	public static float[] hexToCMYK(String hex) {
		float computedC = 0;
		float computedM = 0;
		float computedY = 0;
		float computedK = 0;
		// removes preceding #
		hex = (hex.startsWith("#")) ? hex.substring(1, 7) : hex;
		if (hex.length() != 6) {
			throw new IllegalArgumentException(hex + "is not vaild Hex.");
		}
		if (!isHex(hex)) {
			throw new IllegalArgumentException(hex + "is not vaild Hex.");

		} else {
			int r = Integer.parseInt(hex.substring(0, 2), 16); // parse RED
			int g = Integer.parseInt(hex.substring(2, 4), 16); // parse GREEN
			int b = Integer.parseInt(hex.substring(4, 6), 16); // parse BLUE

			// Pure black is returned directly because minCMY would be 1, and the divisions below
			// would then divide by zero.
			if (r == 0 && g == 0 && b == 0) {
				computedK = 1;
				return new float[] { 0, 0, 0, 100 };
			}
			// Example for 52BAFF: r = 82, g = 186, b = 255. This gives C = 0.678, M = 0.271, Y = 0
			// and minCMY = 0, so the result is about {67.8, 27.1, 0, 0}.
			computedC = 1 - (r * 1f / 255f);
			computedM = 1 - (g * 1f / 255f);
			computedY = 1 - (b * 1f / 255f);

			float minCMY = Math.min(computedC, Math.min(computedM, computedY));
			computedC = (computedC - minCMY) / (1 - minCMY);
			computedM = (computedM - minCMY) / (1 - minCMY);
			computedY = (computedY - minCMY) / (1 - minCMY);
			computedK = minCMY;
		}
		// Results are percentages from 0 to 100, unlike RGBtoCMYK, which returns fractions from 0
		// to 1.
		return new float[] { computedC * 100, computedM * 100, computedY * 100, computedK * 100 };
	}

	///////Converting Hex format to CMYK//////////////////
	public static String[] hexToCMYKStr(String hex) {
		float computedC = 0;
		float computedM = 0;
		float computedY = 0;
		float computedK = 0;

		// removes preceding #
		hex = (hex.startsWith("#")) ? hex.substring(1, 7) : hex;
		if (hex.length() != 6) {
			throw new IllegalArgumentException(hex + "is not vaild Hex.");
		}
		if (!isHex(hex)) {
			throw new IllegalArgumentException(hex + "is not vaild Hex.");

		} else {
			int r = Integer.parseInt(hex.substring(0, 2), 16); // parse RED
			int g = Integer.parseInt(hex.substring(2, 4), 16); // parse GREEN
			int b = Integer.parseInt(hex.substring(4, 6), 16); // parse BLUE

			if (r == 0 && g == 0 && b == 0) {
				computedK = 1;
				// The black shortcut returns "0" and "100" without a decimal point. Computed
				// values come from Float.toString, for example "0.0" or "67.84314".
				return new String[] { "0", "0", "0", "100" };
			}
			computedC = 1 - (r * 1f / 255f);
			computedM = 1 - (g * 1f / 255f);
			computedY = 1 - (b * 1f / 255f);

			float minCMY = Math.min(computedC, Math.min(computedM, computedY));
			computedC = (computedC - minCMY) / (1 - minCMY);
			computedM = (computedM - minCMY) / (1 - minCMY);
			computedY = (computedY - minCMY) / (1 - minCMY);
			computedK = minCMY;
		}
		return new String[] { Float.toString(computedC * 100), Float.toString(computedM * 100),
				Float.toString(computedY * 100), Float.toString(computedK * 100) };
	}

	///////Function for filling zeros/////////
	@Deprecated
	private static String padZero(String str) {
		// Left-pads to six characters, so "ff" becomes "0000ff". Input longer than six characters
		// throws StringIndexOutOfBoundsException.
		String ret = "000000".substring(str.length());
		return ret + str;
	}

	///////Converting CMYK format to HEX//////////////////
	@Deprecated
	public static String CMYK2RGB(float[] CMYK) {
		float c = CMYK[0];
		float m = CMYK[1];
		float y = CMYK[2];
		float k = CMYK[3];

		int cyan = (int) ((c * 255) * (1 - k)) << 16;
		int magenta = (int) ((m * 255) * (1 - k)) << 8;
		int yellow = (int) ((y * 255) * (1 - k)) >> 0;
		int black = (int) (255 * (1 - k));

		int white = black | (black << 8) | (black << 16);

		int color = white - (cyan | magenta | yellow);

		Integer integer = new Integer(color);
		return "#" + padZero(Integer.toString(16));
	}

	////////Converting CMYK format to RGB//////////////////
	public static int[] cmykToRgb(int cyan, int magenta, int yellow, int black) {
		int R;
		int G;
		int B;

		// At black = 255 every channel is 0, whatever the other colours.
		if (black != 255) {

			R = (255 - cyan) * (255 - black) / 255;

			G = (255 - magenta) * (255 - black) / 255;

			B = (255 - yellow) * (255 - black) / 255;

			return new int[] { R, G, B };
		} else {
			R = 0;
			G = 0;
			B = 0;
			return new int[] { R, G, B };
		}
	}

	public static String rgbToHex(int R, int G, int B) {

		// Each channel gives two hex digits, so (5, 255, 0) returns "05ff00". No '#' is added.
		return String.format("%02x%02x%02x", R, G, B);
	}

	public static void main(String[] args) {

		String[] cmyks = hexToCMYKStr("52BAFF");
		System.out.println("----------------");
		System.out.print(cmyks[0]);
		System.out.print("\t");
		System.out.print(cmyks[1]);
		System.out.print("\t");
		System.out.print(cmyks[2]);
		System.out.print("\t");
		System.out.print(cmyks[3]);
		System.out.println("\t");
		System.out.println("------A----------");
		System.out.println(Arrays.toString(cmyks));

		System.out.println("------B----------");

		float[] cmyk = hexToCMYK("52BAFF");
		String cmykStr = Arrays.toString(cmyk).replace("[", "").replace("]", "").replace(",", " ");
		System.out.println("------C----------" + cmykStr);
		System.out.println(Arrays.toString(cmyk));

		System.out.println("------D----------");

		int[] rgb = cmykToRgb((int) cmyk[0], (int) cmyk[1], (int) cmyk[2], (int) cmyk[3]);
		System.out.println("----------------");
		System.out.print(rgb[0]);
		System.out.print("\t");
		System.out.print(rgb[1]);
		System.out.print("\t");
		System.out.println(rgb[2]);
	}

}
