/*
 * Produces gendered and numbered word forms for English, French and Spanish: nouns, adjectives,
 * definite and indefinite articles, preposition-plus-article contractions, and present and future
 * verb forms. Irregular words come from fixed lookup tables, while unlisted nouns and adjectives
 * fall back to suffix rules. The article and adjective helpers switch on a gender code "m" or "f"
 * and a count where anything above 1 is plural; the verb helpers use a person string "1" to "3"
 * and the same count. The grammarPack value exposes six of these helpers to Luego code as a
 * package named "luego.grammar".
 */
package luego.funlibs

import luego.types._

/**
 * Nouns:
 *   noun (en)
 *   noun (fr,gender,number)
 *   noun (es,gender,number)
 *   
 * Adjectives:
 *   adj (fr,gender,number)
 *   adj (es,gender,number)
 *
 * Verbs:
 *   verb-present (en,person,number)
 *      person = 1,2,3
 *      number = 1,2
 *   verb-future (en,person,number)
 */

object LGGrammarPackage {
  /**
   * Built once when the object is initialised. Each registration pairs a name, a FunctionType
   * whose argument list matches the lambda's parameters in order (words and genders as TextType,
   * counts as IntType), the lambda cast to the generic Fun2 or Fun3 shape, and a description.
   */
  val grammarPack = {
    val fc = new LuegoPackage("luego.grammar", Nil)
    
    fc.registerFunction(LGFunctionDef3(fc, "esAdj", FunctionType(List(TextType, TextType, IntType), TextType),
        ((adj: String, gender: String, number: Int) => spanishAdj(adj, gender, number)).asInstanceOf[LGFunctionDef.Fun3]),
        "Spanish adjective")
        
    fc.registerFunction(LGFunctionDef2(fc, "AL", FunctionType(List(TextType, IntType), TextType),
        ((gender: String, number: Int) => spanishAl(gender, number)).asInstanceOf[LGFunctionDef.Fun2]),
        "Spanish al, a las, a los, ...")
        
    fc.registerFunction(LGFunctionDef2(fc, "DEL", FunctionType(List(TextType, IntType), TextType),
        ((gender: String, number: Int) => spanishDel(gender, number)).asInstanceOf[LGFunctionDef.Fun2]),
        "Spanish del, de las, de los, ...")
        
    fc.registerFunction(LGFunctionDef3(fc, "frAdj", FunctionType(List(TextType, TextType, IntType), TextType),
        ((adj: String, gender: String, number: Int) => frenchAdj(adj, gender, number)).asInstanceOf[LGFunctionDef.Fun3]),
        "French adjective")
        
    fc.registerFunction(LGFunctionDef2(fc, "AU", FunctionType(List(TextType, IntType), TextType),
        ((gender: String, number: Int) => frenchAu(gender, number)).asInstanceOf[LGFunctionDef.Fun2]),
        "French au/a la,...")
        
    fc.registerFunction(LGFunctionDef2(fc, "DU", FunctionType(List(TextType, IntType), TextType),
        ((gender: String, number: Int) => frenchDu(gender, number)).asInstanceOf[LGFunctionDef.Fun2]),
        "French du/de la,...")
        
    fc
  }
  
  /**
   * Each array holds four slots: masculine singular, feminine singular, masculine plural, feminine
   * plural. frenchNoun reads this table, and spanishNoun reads spanishNouns below, by those slot
   * numbers.
   */
  val frenchNouns = Map(
      "administrateur" -> Array("administrateur", "administratrice", "administrateurs", "administratrices"),
      "auteur" -> Array("auteur", "autrice", "auteurs", "autrices"),
      "acteur" -> Array("acteur", "actrice", "acteurs", "actrices"),
      "représentant" -> Array("représentant", "représentante", "représentants", "représentantes"),
      "bail" -> Array("bail", "", "baux", ""))
      
  val spanishNouns = Map(
      "administrador" -> Array("administrador", "administradora", "administradores", "administradoras"),
      "autor" -> Array("autor", "autora", "autores", "autoras"),
      "actor" -> Array("actor", "actriz", "actores", "actrices"),
      "representante" -> Array("representante", "representante", "representantes", "representantes"),
      "propietario" -> Array("propietario", "propietaria", "propietarios", "propietarias"))
  
  /**
   * Uses the same four-slot layout as the noun tables; spanishAdj reads it.
   */
  val spanishAdjectives = Map(
      "nacido" -> Array("nacido", "nacida", "nacidos", "nacidas")
      )
   
  /**
   * Conjugations run first, second and third person singular, then first, second and third plural.
   * spanishPresent and frenchPresent pick the slot from person and number, so ("2", plural) reads
   * index 4.
   */
  val spanishVerbsPre = Map(
      "hablar" -> Array("hablo", "hablas", "habla", "hablamos", "habláis", "hablan"),
      "ceder" -> Array("cedo", "cedes", "cede", "cedemos", "cedéis", "ceden"),
      "autorizar" -> Array("autorizo", "autorizas", "autoriza", "autorizamos", "autorizáis", "autorizan"))
      
  val frenchVerbsPre = Map(
      "parler" -> Array("parle", "parles", "parle", "parlons", "parlez", "parlent"),
      "céder" -> Array("cède", "cèdes", "cède", "cédons", "cédez", "cèdent"),
      "autoriser" -> Array("autorise", "autorises", "autorise", "autorisons", "autorisez", "autorisent"))
  
  /**
   * Irregular forms are looked up first: a listed noun with gender "f" and count 3 reads slot 3,
   * so "actor" gives "actrices". Unlisted nouns ignore gender and just add "s" when number is at
   * least 2, so "casa", 2 gives "casas".
   */
  def spanishNoun(noun: String, gender: String, number: Int) = {
    spanishNouns.get(noun) match {
      case Some(array) => (gender, (number >= 2)) match {
        case ("m", false) => array(0)
        case ("f", false) => array(1)
        case ("m", true) => array(2)
        case ("f", true) => array(3)
        case _ => ???
      }
      case None => noun + (if (number >= 2) "s" else "")
    }
  }
  
  /**
   * Uses the same lookup and fallback as spanishNoun, over frenchNouns: "acteur", "f", 1 gives
   * "actrice".
   */
  def frenchNoun(noun: String, gender: String, number: Int) = {
    frenchNouns.get(noun) match {
      case Some(array) => (gender, (number >= 2)) match {
        case ("m", false) => array(0)
        case ("f", false) => array(1)
        case ("m", true) => array(2)
        case ("f", true) => array(3)
        case _ => ???
      }
      case None => noun + (if (number >= 2) "s" else "")
    }
  }

  /**
   * Counts of 0 or below stay singular, like 1: "lease", 0 gives "lease".
   */
  def englishNoun(noun: String, number: Int) = {
    noun + (if (number >= 2) "s" else "")
  }
  
  /**
   * The plural is "les" for both genders.
   */
  def frenchDA(gender: String, number: Int) = {
    (gender, number > 1) match {
      case ("m", true) => "les"
      case ("m", false) => "le"
      case ("f", true) => "les"
      case ("f", false) => "la"
      case _ => ???
    }
  }
  
  /**
   * Only lowercase unaccented letters count, so 'é', 'É' and 'h' are not treated as vowels.
   */
  def isFrenchVowel(c: Char) = "aeiouy".contains(c)
  
  /**
   * Pass the first letter of the following word as char. The singular article is elided before a
   * vowel, so ("f", 1, 'a') gives "l'" while ("f", 1, 'p') gives "la"; the plural is never elided.
   */
  def frenchDAFollowed(gender: String, number: Int, char: Char) = {
    (gender, number > 1) match {
      case ("m", true) => "les"
      case ("m", false) => if (isFrenchVowel(char)) "l'" else "le"
      case ("f", true) => "les"
      case ("f", false) => if (isFrenchVowel(char)) "l'" else "la" 
      case _ => ???
    }
  }
  
  /**
   * Agreement is by suffix alone: "grand", "f", 2 gives "grandes".
   */
  def frenchAdj(adjective: String, gender: String, number: Int) = {
    (gender, number > 1) match {
      case ("m", true) => adjective + "s"
      case ("m", false) => adjective
      case ("f", true) => adjective + "es"
      case ("f", false) => adjective + "e"
      case _ => ???
    }
  }
  
  /**
   * Listed adjectives use the four-slot table, so "nacido", "f", 2 gives "nacidas". Unlisted ones
   * only receive a plural "s", whatever the gender: "verde", 3 gives "verdes".
   */
  def spanishAdj(adj: String, gender: String, number: Int) = {
    spanishAdjectives.get(adj) match {
      case None => // regular
        adj + (if (number >= 2) "s" else "")
      case Some(array) => 
        (gender, number >= 2) match {
          case ("m", false) => array(0)
          case ("f", false) => array(1)
          case ("m", true) => array(2)
          case ("f", true) => array(3)
          case _ => ???
        }
    }
  }
  
  def spanishDA(gender: String, number: Int) = {
    (gender, number > 1) match {
      case ("m", true) => "los"
      case ("m", false) => "el"
      case ("f", true) => "las"
      case ("f", false) => "la"
      case _ => ???
    }
  }
  
  def frenchIA(gender: String, number: Int) = {
    (gender, number > 1) match {
      case ("m", true) => "des"
      case ("m", false) => "un"
      case ("f", true) => "des"
      case ("f", false) => "une"
      case _ => ???
    }
  }
  
  def spanishIA(gender: String, number: Int) = {
    (gender, number > 1) match {
      case ("m", true) => "unos"
      case ("m", false) => "un"
      case ("f", true) => "unas"
      case ("f", false) => "una"
      case _ => ???
    }
  }
  
  /**
   * Registered as AU; it gives the contraction of à with the article, for example ("m", 1) gives
   * "au" and ("f", 1) gives "à la".
   */
  def frenchAu(gender: String, number: Int) = {
    (gender, number > 1) match {
      case ("m", true) => "aux"
      case ("m", false) => "au"
      case ("f", true) => "aux"
      case ("f", false) => "à la"
      case _ => ???
    }
  }
  
  /**
   * Registered as AL; ("m", 2) gives "a los".
   */
  def spanishAl(gender: String, number: Int) = {
    (gender, number > 1) match {
      case ("m", true) => "a los"
      case ("m", false) => "al"
      case ("f", true) => "a las"
      case ("f", false) => "a la"
      case _ => ???
    }
  }
  
  /**
   * Registered as DU; the plural is "des" for both genders.
   */
  def frenchDu(gender: String, number: Int) = {
    (gender, number > 1) match {
      case ("m", true) => "des"
      case ("m", false) => "du"
      case ("f", true) => "des"
      case ("f", false) => "de la"
      case _ => ???
    }
  }
  
  def spanishDel(gender: String, number: Int) = {
    (gender, number > 1) match {
      case ("m", true) => "de los"
      case ("m", false) => "del"
      case ("f", true) => "de las"
      case ("f", false) => "de la"
      case _ => ???
    }
  }
  
  /**
   * person must be "1", "2" or "3"; any other string fails with a MatchError. Only the third
   * person singular adds "s": ("3", 1, "speak") gives "speaks".
   */
  def englishPresent(person: String, number: Int, verb: String) = {
    (person, number > 1) match {
      case ("1", false) => verb
      case ("2", false) => verb
      case ("3", false) => verb + "s"
      case ("1", true) => verb
      case ("2", true) => verb
      case ("3", true) => verb
    }    
  }
  
  
  /**
   * Returns an Option. ("1", 2, "ceder") gives Some("cedemos"), and a verb missing from
   * spanishVerbsPre gives None. person follows the same rule as in englishPresent.
   */
  def spanishPresent(person: String, number: Int, verb: String) = {
    (person, number > 1) match {
      case ("1", false) => spanishVerbsPre.get(verb).map(_(0))
      case ("2", false) => spanishVerbsPre.get(verb).map(_(1))
      case ("3", false) => spanishVerbsPre.get(verb).map(_(2))
      case ("1", true) => spanishVerbsPre.get(verb).map(_(3))
      case ("2", true) => spanishVerbsPre.get(verb).map(_(4))
      case ("3", true) => spanishVerbsPre.get(verb).map(_(5))
    }    
  }
  
  /**
   * Works like spanishPresent, over frenchVerbsPre: ("2", 2, "parler") gives Some("parlez").
   */
  def frenchPresent(person: String, number: Int, verb: String) = {
    (person, number > 1) match {
      case ("1", false) => frenchVerbsPre.get(verb).map(_(0))
      case ("2", false) => frenchVerbsPre.get(verb).map(_(1))
      case ("3", false) => frenchVerbsPre.get(verb).map(_(2))
      case ("1", true) => frenchVerbsPre.get(verb).map(_(3))
      case ("2", true) => frenchVerbsPre.get(verb).map(_(4))
      case ("3", true) => frenchVerbsPre.get(verb).map(_(5))
    }    
  }
  
  /**
   * Person and number do not change the English future: "sign" gives "will sign".
   */
  def englishFuture(person: String, number: Int, verb: String) = {
    s"will $verb"
  }
  
  def spanishFuture(person: String, number: Int, verb: String) = {
    (person, number > 1) match {
      case ("1", false) => "hablaré"
      case ("2", false) => "hablarás"
      case ("3", false) => "hablará"
      case ("1", true) => "hablaremos"
      case ("2", true) => "hablaréis"
      case ("3", true) => "hablarán"
    }    
  }
  
  def frenchFuture(person: String, number: Int, verb: String) = {
    (person, number > 1) match {
      case ("1", false) => "parlerai"
      case ("2", false) => "parleras"
      case ("3", false) => "parlera"
      case ("1", true) => "parlerons"
      case ("2", true) => "parlerez"
      case ("3", true) => "parleront"
    }    
  }
  
}
