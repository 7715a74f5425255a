/*
 * Closed-form circle circumference and area, computed from the radius.
 */
package luego.funlibs

object MathLib {

    def circle_circumference(r: Double): Double = 2* Math.PI*r
    def circle_area(r: Double): Double = Math.PI*r*r
}
