/*
 * Maps an axis value to a label by truncating it to an array index. An out-of-range index prints
 * the exception and yields an empty string.
 */
package ke.core.charts;

import com.github.mikephil.charting.formatter.ValueFormatter;

public class XAxisValueFormatter extends ValueFormatter {

	private final String[] mLabels;

	public XAxisValueFormatter(String[] xValues) {
		this.mLabels = xValues;
	}

	@Override
	public String getFormattedValue(float value) {
		try {
			return mLabels[(int) value];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
