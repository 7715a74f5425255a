package luego.build

import luego.build.parsing.ParseSuccess
import luego.build.parsing.ParseError
import luego.build.parsing.LuegoAst._
import scalaz.Failure
import luego.build.parsing.LuegoAst.TypePackageDefinition
import scalaz.NonEmptyList
import scalaz.ValidationNel
import luego.types.DataModel
import scala.collection.mutable.ListBuffer
import luego.types.EntityType
import luego.types.ObjType
import luego.types.ImportsDef
import luego.types.BasicTypeC
import luego.types.StringEnumType
import luego.types.ConstrainedTextType
import luego.types.ConstrainedNumType
import luego.types.NumericExt
import luego.types.LGType
import luego.types.WrapperType
import luego.types.defaultOpsControl
import luego.build.semantic.ExpressionAnalyzer
import luego.build.semantic.TypeContext
import luego.build.transform.Transformer
import luego.parsers.LuegoParser
import luego.build.transform.LuegoOptimizer
import luego.graph.algo.TopologicalSort
import luego.funlibs.LGTextPackage
import luego.funlibs.LGMathPackage
import luego.funlibs.LGListPackage
import scalaz.Success

/**
 * Builds a DataModel from an AST
 */
object DataModelBuilder {

  /**
   * Fails unless the package name declared inside the source equals the expected name passed in.
   * Parse errors are converted into build errors labelled with that expected name.
   */
  def parseTypePackage(name: String, source: String, fileLocation: Option[String], withPositions: Boolean): ValidationNel[BuildError, TypePackageDefinition] = {
    val result = LuegoParser.parseTypeDeclarations(source, fileLocation, withPositions)
    result match {
      case ParseSuccess(typePackageDef: TypePackageDefinition) => {
        if (typePackageDef.name.fullName != name) {
          return failure(PackageNameDoesNotMatchFileName(typePackageDef.name.fullName, name))
        }
        Success(typePackageDef)
      }
      case er: ParseError => LuegoBuildService.parseErrorToLocalFailureNEL(s"Type package $name", er)
    }
  }

  /** The package's definitions, each parent before its children wherever it is declared; a cycle keeps the file's order. */
  def parentsFirst(tpd: TypePackageDefinition): Seq[TypeDefinition] =
    TopologicalSort.topoSort(tpd.definitions.toList, (d: TypeDefinition) => d match {
      case otd: ObjectTypeDefinition => tpd.definitions.filter(p => otd.parentIdOpt.contains(p.id)).toList
      case _ => Nil
    }).map(_.reverse).getOrElse(tpd.definitions)

  /**
   * PASS 1:
   * build the enum, wrapper, constrained text and constrained number types
   */
  def buildPass1(dataModel: DataModel, typePackageDefinitions: List[TypePackageDefinition]): ValidationNel[BuildError, DataModel] = {

    val errors = new ListBuffer[BuildError]

    for (tpd <- typePackageDefinitions) {

      val typePackage = dataModel.newTypePackage(tpd.name.fullName)

      for (aType <- tpd.definitions) {

        // The first definition of an id wins. Any later one with the same id is reported as
        // DuplicateTypeName and not built.
        if (typePackage.getDefinedType(aType.id).isDefined) {
          errors += DuplicateTypeName(typePackage.name, aType.id)
        } else {

          // Do a first pass to build basic types and enum types
          aType match {
            case EnumDefinition(id, ordered, values, aPos) => {
              if (ordered) {
                typePackage.newOrderedEnumType(id, values)
              } else {
                typePackage.newEnumType(id, values)
              }
            }
            case ConstrainedTextTypeDefinition(id, minLengthStrOpt, maxLengthStrOpt, regexOpt, aPos) => {
              // toInt throws NumberFormatException on a non-integer string; it is not collected
              // into errors.
              val minLengthOpt = minLengthStrOpt.map(_.toInt)
              val maxLengthOpt = maxLengthStrOpt.map(_.toInt)
              typePackage.newConstrainedTextType(id, minLengthOpt, maxLengthOpt, regexOpt)
            }
            case ConstrainedNumTypeDefinition(id, numType, minOpt, maxOpt, stepOpt, aPos) => {
              // Only a name that resolves to a NumericExt basic type produces a constrained number
              // type. Any other name creates nothing and records no error.
              LGType.string2BasicType(numType) match {
                case Some(numType: NumericExt) => {
                  val minBoundOpt = minOpt.map(mb => luego.types.NumBound(BigDecimal(mb.value), mb.exclusive))
                  val maxBoundOpt = maxOpt.map(mb => luego.types.NumBound(BigDecimal(mb.value), mb.exclusive))
                  typePackage.newConstrainedNumType(id, numType, minBoundOpt, maxBoundOpt, stepOpt.map(s2 => BigDecimal(s2)))
                }
                case _ => {}
              }
            }
            case WrapperTypeDefinition(id, wrappedTypeName, typePredicateOpt, opsControlOpt, aPos) => {
              val opsControl = opsControlOpt.getOrElse(defaultOpsControl)
              LGType.string2BasicType(wrappedTypeName) match {
                case Some(basicType) => typePredicateOpt.fold(Success(WrapperTypeBuilder.withOpsControl(typePackage, id, basicType, opsControl)): ValidationNel[BuildError, WrapperType])(
                  tp => WrapperTypeBuilder.withPredicatesAndOpsControl(typePackage, id, basicType, opsControl, tp.varId, tp.source)) match {
                  case Success(wrapperType) => typePackage.addWrapperType(wrapperType)
                  case Failure(e) => errors ++= e.list.toList
                }
                case None => errors += WrapperTypeOnNonBasicType(typePackage.name, id, wrappedTypeName, aType)
              }
            }
            case otd: ObjectTypeDefinition => {} // object types are treated in the later passes
          }
        }
      }
    }

    // Errors are collected across all packages so every duplicate is reported at once. The
    // non-empty check makes errors.head safe here.
    if (errors.isEmpty) {
      Success(dataModel)
    } else {
      println(s"Errors while building simple types: $errors")
      Failure(NonEmptyList.fromSeq(errors.head, errors.tail.toSeq))
    }
  }

  /**
   * PASS 2:
   * build the struct and entity objects with empty attributes
   */
  def buildPass2(dataModel: DataModel, typePackageDefinitions: List[TypePackageDefinition]): ValidationNel[BuildError, DataModel] = {

    // we forbid inheritance from another package (note that we could relax that)
    // but not cycles of course
    // so we first get all object definitions in their type packages
    // then we can start working on attributes since we have all the types in scope

    val errors = new ListBuffer[BuildError]

    for (tpd <- typePackageDefinitions) {
      // Pass 1 must have run on the same definitions, otherwise get throws NoSuchElementException.
      val typePackage = dataModel.getTypePackage(tpd.name.fullName).get

      // Build the list of IDs of all types that are inherited from
      // so that later we know if a given type is a leaf, which for now means it is a Struct
      // (no inheritance = struct for now, this could be optional later)
      val objectParentIds: Seq[String] = tpd.definitions.collect { case ot: ObjectTypeDefinition => ot }
        .flatMap { otd => otd.parentIdOpt }

      // now I can create the Entity Types
      // and the struct Types as well

      val importsDef = ImportsDef(
        List(
          (typePackage, "*"),
          (LGTextPackage.textPack, "*"),
          (LGMathPackage.mathPack, "*"),
          (LGListPackage.listPack, "*")
        )
      )

      for (aType <- parentsFirst(tpd)) {
        aType match {
          case otd: ObjectTypeDefinition => {
            otd.parentIdOpt match {
              case None => {
                // Base type => Entity or Struct 
                // is it a struct ?
                var isStruct = objectParentIds.find(s => s.equals(otd.id)) match {
                  // we are not found as parent > no children so far this is a struct
                  // provided our attributes are all basic or enumeration
                  case None => true
                  case Some(str) => false
                }
                for (md <- otd.memberDefs) {
                  // Names that are unknown, ambiguous or object types make the type an entity.
                  // They are not reported here; pass 3 reports them.
                  if (!(importsDef.getType(md.declaredTypeName) match {
                    case Seq(aType) => aType match {
                      case bt: BasicTypeC => true
                      case st: StringEnumType => true
                      case st: ConstrainedTextType => true
                      case st: ConstrainedNumType => true
                      case _ => false

                    }
                    case _ => false
                  })) { isStruct = false }
                }
                if (isStruct) {
                  typePackage.newStructType(otd.id)
                } else {

                  typePackage.newEntityType(otd.id)
                }
              }
              case Some(parentId) => {
                // inherits from another type ==> must be an Entity
                // anyway, a Struct cannot inherit nor be inherited from..
                val optParent: Option[EntityType] = typePackage.getEntityType(parentId)
                optParent match {
                  case None => {
                    println(s"In definition ${typePackage.name}.${otd.id} the parent entity ${parentId} could not be found")
                    errors += ObjectParentTypeNotFound(tpd.name.fullName, otd.id, parentId)
                  }
                  case Some(parentEntity) => {
                    typePackage.newEntityType(otd.id, Some(parentEntity))
                  }
                }
              }
            }
          }
          case _ => {} // do nothing
        }
      }
    }
    if (errors.isEmpty) {
      Success(dataModel)
    } else {
      Failure(NonEmptyList.fromSeq(errors.head, errors.tail.toList))
    }
  }

  /**
   * PASS 3:
   * Build the attributes, the relationships and the derived members,
   * then the type predicates
   */
  def buildPass3(dataModel: DataModel, typePackageDefinitions: List[TypePackageDefinition]): ValidationNel[BuildError, DataModel] = {

    val errors = new ListBuffer[BuildError]

    for (tpd <- typePackageDefinitions) {
      val typePackage = dataModel.getTypePackage(tpd.name.fullName).get
      val importsDef = ImportsDef(
        List(
          (typePackage, "*"),
          (LGTextPackage.textPack, "*"),
          (LGMathPackage.mathPack, "*"),
          (LGListPackage.listPack, "*")
        )
      )
      for (aType <- tpd.definitions) {
        aType match {
          case otd: ObjectTypeDefinition => {
            // Pass 2 created every object type that had no error, so get is expected to succeed.
            val objectType = typePackage.getObjectType(otd.id).get
            // add the members
            for (memberDef <- otd.memberDefs) {
              memberDef match {
                case MemberDefinition(memberLeft, declaredTypeName, mdPos) => {
                  // Resolution uses the package itself first, then the text, math and list
                  // libraries. Zero matches is an unknown type; more than one is ambiguous.
                  importsDef.getType(declaredTypeName) match {
                    case Seq() => {
                      println(s"type not found ${declaredTypeName}")
                      errors += UnknownType(declaredTypeName.toString, Some(otd))
                    }
                    case Seq(targetType) => {
                      // Object-typed members become relationships. Other types become attributes,
                      // or abstract attributes when qualified abstract.
                      if (targetType.isInstanceOf[ObjType]) {
                        objectType match {
                          case entityType: EntityType => {
                            // The relationship is required only with the required qualification.
                            entityType.addRelationship(memberLeft.id, memberLeft.relationshipEnumType, memberLeft.multiplicity, targetType.asInstanceOf[ObjType], memberLeft.qualification == RequiredQualif)
                          }
                          case _ => {
                            println(s"Cannot add a relationship to a struct")
                            ??? // TODO handle that error (transform into a scalaz validation)
                          }
                        }
                      } else {
                        // Basic or simple type
                        if (memberLeft.qualification == AbstractQualif) {
                          objectType match {
                            case entityType: EntityType => {
                              entityType.addAbstractAttr(memberLeft.id, targetType)
                            }
                            case _ => {
                              println(s"Cannot define an abstract member on a struct")
                              ??? // TODO handle that error (transform into a scalaz validation)
                            }
                          }
                        } else {
                          // Structs and entities both accept plain attributes.
                          objectType.addAttribute(memberLeft.id, targetType, memberLeft.multiplicity, memberLeft.qualification == RequiredQualif)
                        }
                      }
                    }
                    case targetTypes @ _ => {
                      println(s"ambiguous type name ${declaredTypeName}")
                      errors += AmbiguousTypeNameNoExp(declaredTypeName.toString, targetTypes.toList)
                    }
                  }
                }
                case DerivedMemberDefinition(id, declaredTypeName, exp, expSource, mdPos) => {
                  // The declared type name is passed so the builder can check the expression type
                  // against it.
                  DerivedMemberBuilder.buildFromAst(objectType, id, None, exp, expSource, Some(declaredTypeName.toString))(importsDef) match {
                    case Success(dmember) => {
                      // add the derived member to the type
                      objectType.addDerivedMember(dmember)
                    }
                    case Failure(e) => {
                      // All errors from the derived member are kept, not just the first.
                      errors ++= e.list.toList
                    }
                  }
                }
              }
            }
            // errors is shared across every type and package. Once any error exists, predicates
            // for all later types are skipped, not just this one's.
            if (errors.isEmpty) {
              // finally add the type predicate to the type 
              otd.typePredicate.foreach { tp =>
                {
                  // Predicates see only the library packages, not this package's types. The single
                  // variable is bound to the object type being defined.
                  given ImportsDef = ImportsDef(List((LGTextPackage.textPack, "*"), (LGMathPackage.mathPack, "*"), (LGListPackage.listPack, "*")))
                  ExpressionAnalyzer.annotate(TypeContext(Map(tp.varId -> objectType)), tp.predicate) match {
                    case Success(tast) => {
                      // The predicate is stored only after transforming and optimizing it.
                      val irExp = Transformer.transformRec(tast)
                      val optimizedExp = LuegoOptimizer.optimize(irExp)
                      objectType.setPredicate(tp.varId, optimizedExp)
                    }
                    case Failure(e) => {
                      errors.appendAll(e.list.toList)
                    }
                  }
                }
              }
            }
          }
          case _ => {}
        }
      }
    }

    if (errors.isEmpty) {
      Success(dataModel)
    } else {
      Failure(NonEmptyList.fromSeq(errors.head, errors.tail.toList))
    }
  }

  private def failure[T](e: SemanticError): Failure[NonEmptyList[BuildError], T] = {
    // Wraps a single semantic error so it can short-circuit parseTypePackage with the same
    // validation type.
    return Failure(NonEmptyList(e))
  }

}
