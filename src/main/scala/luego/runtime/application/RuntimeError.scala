/*
 * Defines the closed set of runtime failures as case classes under one sealed trait; some override
 * toString to give a readable message.
 */
package luego
package runtime
package application

/**
 * Because the trait is sealed, every subtype lives in this file, so a match on RuntimeError can be
 * checked for exhaustiveness.
 */
sealed trait RuntimeError

final case class ApplicationNotFound(location: String, appName: String)
    extends RuntimeError {
  override def toString: String =
    s"Application $appName not found at location $location"
}

final case class WrongNameForModelElement(modelPath: String, elementPath: String)
    extends RuntimeError {
  override def toString: String =
    s"In model $modelPath, there are invalid characters at path '$elementPath'"
}

/**
  * Error raised when problem with a definition file within application directory
  */
final case class ApplicationDefinitionFileError(msg: String) extends RuntimeError

/**
 * This class has no toString override, so it prints in default case class form, such as
 * DecisionDefinitionFileError(d,m).
 */
final case class DecisionDefinitionFileError(decision: String, msg: String)
    extends RuntimeError

final case class UnknownTypePackage(name: String) extends RuntimeError

final case class DecisionServiceNotFound(location: String) extends RuntimeError {
  override def toString: String = s"Decision service not found at $location"
}

final case class DecisionModelNotFound(model: String, location: String)
    extends RuntimeError {
  override def toString: String = s"Decision model $model not found at $location"
}
