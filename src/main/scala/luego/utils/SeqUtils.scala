package luego.utils

/**
 * Duplicates come from a Map, so their order is unspecified. Each one is listed once.
 */
object SeqUtils {

  /** Returns a sequence containing only duplicate elements of the given argument seq. */
  def duplicates[A](seq: Seq[A]): Seq[A]  = seq.groupBy(identity).collect { case (x,ys) if ys.lengthCompare(1) > 0 => x }.toSeq

  /** Returns a sequence containing only duplicate elements of the given argument seq. */
  def duplicates[A](seq: List[A]): List[A]  = seq.groupBy(identity).collect { case (x,ys) if ys.lengthCompare(1) > 0 => x }.toList
}
