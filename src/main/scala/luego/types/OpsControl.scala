/*
 * Groups boolean switches into three case classes nested inside OpsControl, and defines a default
 * that turns on eight of the eleven flags, leaving both order flags and constructor off.
 */
package luego.types

final case class OpsWithUnderlying(eq: Boolean, order: Boolean, inherent: Boolean)
final case class OpsWithin(assign: Boolean, eq: Boolean, order: Boolean, inherent: Boolean)
final case class UnaryOps(underlying: Boolean, implicitConversion: Boolean, constructor: Boolean, conversionToText: Boolean)
final case class OpsControl(opsWithUnderlying: OpsWithUnderlying, opsWithin: OpsWithin, unaryOps: UnaryOps)

/**
 * A top-level val like this compiles only under Scala 3; named arguments keep each flag bound to
 * its field whatever the declaration order.
 */
val defaultOpsControl = OpsControl(
  opsWithUnderlying = OpsWithUnderlying(eq = true, order = false, inherent = true),
  opsWithin = OpsWithin(assign = true, eq = true, order = false, inherent = true),
  unaryOps = UnaryOps(underlying = true, implicitConversion = true, constructor = false, conversionToText = true)
)
