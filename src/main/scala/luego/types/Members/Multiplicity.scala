/*
 * Models how many values a member may hold. Two singular forms allow at most one value, and two
 * plural forms carry a singular label, each with min, max and a text token. Multiplicity.parse
 * turns that token plus an optional label back into a value, and prettyPrint renders it as words.
 */
package luego
package types
package Members

sealed trait Multiplicity:
    def isMultiple:Boolean
    def min:Int
    def max:Int
sealed trait SingularMultiplicity extends Multiplicity
sealed trait PluralMultiplicity extends Multiplicity:
    def singularLabel:String

//impl disregards the labels
case object ZeroOrOne extends SingularMultiplicity:
    override def isMultiple = false
    override def toString = "0..1"
    override def min = 0
    override def max = 1
case object One extends SingularMultiplicity:
    override def isMultiple = false
    override def toString = "1"
    override def min = 1
    override def max = 1
case class Many(singularLabel:String) extends PluralMultiplicity:
    override def isMultiple = true
    override def toString = "0+"
    override def min = 0
    /**
     * Int.MaxValue stands for no upper bound on the count.
     */
    override def max = Int.MaxValue
case class OneOrMore(singularLabel:String) extends PluralMultiplicity:
    override def isMultiple = true
    override def toString = "1+"
    override def min = 1
    override def max = Int.MaxValue

object Multiplicity:
    // singular forms take no label, plural forms require one
    def parse(s:String, singularOpt:Option[String]=None):Option[Multiplicity] = 
        (s, singularOpt) match {
            case ("0..1", None)     => Some(ZeroOrOne)
            case ("1", None)        => Some(One)
            case ("0+", Some(sing)) => Some(Many(sing))
            case ("1+", Some(sing)) => Some(OneOrMore(sing))
            // For example, parse("1") gives Some(One), but parse("1", Some("x")) and parse("0+")
            // without a label both give None.
            case _                  => None
    }
    def prettyPrint(m:Multiplicity):String = {
        m match
            case ZeroOrOne => "zero or one"
            case One => "one"
            // The label is ignored, so Many("item") prints "zero or more".
            case Many(sing) => "zero or more"
            case OneOrMore(sing) => "one or more"
    }
