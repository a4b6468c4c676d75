/*
 * Axis range helpers for charts. gfGet2 splits a value into a power of ten and a mantissa in
 * (10,100], and gfGetMaxMin uses that split to round a data range out to step-aligned axis bounds
 * and a tick interval.
 */
package ke.core.charts;

/**
 * 图表的坐标轴显示
 */
public class ChartAxisUtil {

    /**
     * 将数值分解为落在(10,100]区间的尾数及10的指数
     * @param originValue
     * @return [0]：10的指数；[1]：带符号的尾数
     */
    public static double[] gfGet2(double originValue) {
        double[] table = new double[] { 0.0, 0.0 };

        //若原始数值是0,则指数和尾数都为0
        if (originValue != 0) {
            //求绝对值，取绝对值之后的值
            table[1] = Math.abs(originValue);

            //调整直到绝对值落在(10,100]区间
            while (table[1] <= 10 || table[1] > 100) {
                //若绝对值小于等于10
                if (table[1] <= 10) {
                    // Examples: 250 becomes 25 with exponent 1; -0.5 becomes -50 with exponent -2;
                    // 10 becomes 100 with exponent -1, because 10 lies outside the open lower
                    // bound.
                    table[1] *= 10;
                    table[0] -= 1;
                } else {
                    table[1] /= 10;
                    table[0] += 1;
                }
            }

            //若原始数值是负数，则table就返回负数，正数则返回正数
            table[1] *= Math.signum(originValue);

        } else {
            table[0] = 0;
        }

        return table;
    }

    /**
     * 获取最大最小的Range
     * @param maxValue
     * @param minValue
     * @param isViewPort
     * @return [0]：坐标轴最大值；[1]：坐标轴最小值；[2]：刻度间隔
     */
    public static double[] gfGetMaxMin(double maxValue, double minValue, boolean isViewPort) {

        double scalor = 10.0;
        double proportion = 0.0;

        long lines = 2L;

        // In viewport mode the range is always stretched to include zero. Otherwise only a flat
        // range, where max equals min, is widened to reach zero.
        if (isViewPort) {
            if (minValue > 0) {
                minValue = 0;
            }

            if (maxValue < 0) {
                maxValue = 0;
            }
        } else {
            if (maxValue == minValue) {
                if (minValue > 0) {
                    minValue = 0;
                }

                if (maxValue < 0) {
                    maxValue = 0;
                }
            }
        }

        //若最小值为0,那么最大值必须大于1，否则最大值取值为1
        if (minValue == 0) {
            if (maxValue > 1) {

            } else {
                maxValue = 1;
            }
        }

        double range = Math.abs(maxValue - minValue);
        double result[] = gfGet2(range);

        //按range的尾数选取刻度步长：大于50取20，大于20取10，否则取2
        if (result[1] > 50) {
            lines = 20;
        } else if (result[1] > 20) {
            lines = 10;
        }

        // Example with max 87 and min 0: the range 87 gives exponent 0 and mantissa 87, so the
        // step is 20. Max rounds up to 100 and min stays 0, and 100 split into steps of 20 gives 5
        // intervals, so the result is {100, 0, 20}.
        double max1 = maxValue / Math.pow(scalor, result[0]);
        double max2 = Math.ceil(Math.ceil(max1 / (double) lines) * (double) lines) * Math.pow(scalor, result[0]);
        double min0 = (minValue / Math.pow(scalor, result[0])) / (double) lines;
        // Negative minimums round down to a whole step. With max 30, min -12 and step 10, min0 is
        // -1.2, floored to -2, so the result is {30, -20, 10}. Positive min0 is truncated by the
        // long cast, for example 4.5 becomes 4.
        if (min0 < 0) {
            min0 = Math.floor(min0);
        }

        double min1 = (float) ((long) ((long) min0 * (double) lines) * Math.pow(scalor, result[0]));
        double min2 = max2 - min1;
        double proportion2 = (long) Math.ceil((float) (Math.abs(min2) / ((double) lines * Math.pow(scalor, result[0]))));
        proportion = Math.abs(min2) / proportion2;

        return new double[] { max2, min1, proportion };
    }
}
