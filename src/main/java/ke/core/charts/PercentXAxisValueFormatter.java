/*
 * Formats chart axis values as text by running each value through a shared DecimalFormat chosen by
 * a digit count and appending a unit suffix. Every constructor calls setup first and then stores
 * the suffix; the no-argument form uses count 0 and an empty suffix.
 */
package ke.core.charts;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DecimalFormat;

import ke.core.utils.BaseUtils;

public class PercentXAxisValueFormatter extends ValueFormatter {


    private DecimalFormat decimalFormat;
    private String dataUnit;

    public PercentXAxisValueFormatter() {
        setup(0);
        dataUnit = "";
    }

    public PercentXAxisValueFormatter(String unit) {
        setup(0);
        dataUnit = unit;
    }

    public PercentXAxisValueFormatter(int decimalLength, String unit) {
        setup(decimalLength);
        dataUnit = unit;
    }

    @Override
    public String getFormattedValue(float value) {
        // If formatting throws, the plain float text is returned without the unit, so 12.5f gives
        // "12.5".
        try {
            return decimalFormat.format(value) + dataUnit;
        } catch (Exception e) {
            e.printStackTrace();
            return String.valueOf(value);
        }
    }

    /**
     * Only counts 0 to 3 assign a format (BaseUtils.df0 to df3). Any other count leaves
     * decimalFormat null, so getFormattedValue falls into its catch block.
     */
    private void setup(int digit) {
        switch (digit) {
            case 0:
                decimalFormat = BaseUtils.df0;
                break;
            case 1:
                decimalFormat = BaseUtils.df1;
                break;
            case 2:
                decimalFormat = BaseUtils.df2;
                break;
            case 3:
                decimalFormat = BaseUtils.df3;
                break;
        }

    }
}
