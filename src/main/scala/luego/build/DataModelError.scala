package luego.build

/**
 * Abstract base for errors in the definition of the data model.
 */
abstract class DataModelError extends BuildError
