/*
 * Holds a mutable pair of strings, a name and a value.
 */
package ke.core.charts

class ChartMarkerViewEntity {

    var name: String = ""

    var value: String = ""
}
