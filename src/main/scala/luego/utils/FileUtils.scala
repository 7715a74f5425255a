package luego.utils

import java.io._
import java.nio.file.Files
import java.util.zip.{ZipEntry, ZipFile, ZipInputStream}

object FileUtils {

   @deprecated
   def fileFromPath( path: String ) : Option[File] =
   {
      val f = new File( path )
      if ( f.exists() ) return Some(f)
      None
   }

   /**
    * Returns a handler to an existing folder
    * @return the directory if it exists, None otherwise
    */
   @deprecated
   def directoryFromPath( path: String ) : Option[File] =
   {
      val f = new File(path)
      if ( f.exists() && f.isDirectory ) return Some(f)
      None
   }

   /**
    * Creates the folder if it does not exist yet
    * @return None if the directory already exists and a File for the new directory otherwise
    */
   @deprecated
   def createDirectoryIfNotExists( path: String ) : Option[File] =
   {
      val f = new File(path)
      if ( !f.exists() )
      {
         println(s"Creating directory ${f.getAbsolutePath}")
         f.mkdirs()
         return Some(f)

      }
      None
   }

   /**
    * Get a list of all files, filtered by extension
    * @param extensions list of permitted extensions e.g. List(".csv",".txt")
    * @return a list of Files
    */
   @deprecated
   def getListOfFiles( dir: File, extensions: List[String] ) : List[File] =
   {
      // listFiles returns null when dir is not a directory or cannot be read. Extensions match as
      // case-sensitive suffixes, and an empty list matches nothing.
      if (dir.listFiles() == null) List[File]()
      else
         dir.listFiles.filter(_.isFile)
                      .filter { file =>
                                 extensions.exists(file.getName.endsWith(_) )
                              }.sortBy(_.getName).toList
   }

   /**
    * Returns a recursive list of all the files in the base directory dir
    */
   @deprecated
   def getRecursiveListOfFiles(dir: File): Array[File] =
   {
      // listFiles is null for a plain file or an unreadable folder, which then lists nothing.
      val these = Option(dir.listFiles).getOrElse(Array.empty[File])
      these ++ these.filter(_.isDirectory).flatMap(getRecursiveListOfFiles)
   }

   @deprecated
   def getListOfFiles( dir: String ) : List[File] = getListOfFiles( new File(dir) )

   @deprecated
   def getListOfFiles( d: File ) : List[File] =
   {
      if (d.isDirectory)
         d.listFiles.filter(_.isFile).sortBy(_.getName).toList
      else
         List[File]()
   }

   @deprecated
   def getSubDirectories( d: File ) : List[File] =
   {
      if ( !d.exists() || !d.isDirectory ) List[File]()
      else d.listFiles.filter(_.isDirectory).toList
   }

   /**
    * Saves a string to a file
    */
   @deprecated
   def saveTextToFile(text: String, file: File) =
   {
      // FileWriter replaces any existing content and encodes with the platform default charset.
      val bw = new BufferedWriter(new FileWriter(file))
      bw.write(text)
      bw.close()
   }

   /**
    * Saves binary data to a file
    */
   @deprecated
   def saveBinaryToFile(bin: Array[Byte], file: File) : Unit =
   {
      // Creates the file or truncates an existing one before writing.
      Files.write(file.toPath, bin)
   }

   @deprecated
   def textFromFile(file: File, sep: String = "\n") : String =
   {
      val prBufferedSource = scala.io.Source.fromFile(file, "UTF-8")
      // getLines drops line terminators, so "a\nb\n" with the default sep becomes "a\nb".
      val prContents = prBufferedSource.getLines.mkString(sep)
      prBufferedSource.close
      prContents
   }

   @deprecated
   def binaryFromFile(file: File) : Array[Byte] = Files.readAllBytes(file.toPath)

   @deprecated
   def binaryFromFile(filePath: String) : Array[Byte] = Files.readAllBytes(new File(filePath).toPath)

   /**
    * Extracts all entries of the archive relative to the current working directory
    */
   @deprecated
   @throws(classOf[IOException])
   def extractZip(zipFileName: String): Unit =
   {
      val zipFile = new ZipFile(zipFileName)
      try
      {
         val enumeration = zipFile.entries()

         while (enumeration.hasMoreElements)
         {
            val zipEntry = enumeration.nextElement()

            val name = zipEntry.getName
            printf("name: %-20s | size: %6d | compressed size: %6d\n",
            name, zipEntry.getSize, zipEntry.getCompressedSize)

            // Entries are placed relative to the working directory and checked by newFile against
            // leaving it.
            val file = newFile(new File("."), zipEntry)
            // A directory entry is only created; it has no content to copy.
            if (name.endsWith("/")) file.mkdirs
            else
            {
               val parent = file.getParentFile
               // A top-level entry has no parent, so getParentFile is null.
               if (parent != null) parent.mkdirs

               val is = zipFile.getInputStream(zipEntry)
               try
               {
                  val fos = new FileOutputStream(file)
                  try
                  {
                     val bytes = new Array[Byte](1024)
                     var length = is.read(bytes)

                     while (length >= 0)
                     {
                        fos.write(bytes, 0, length)
                        length = is.read(bytes)
                     }
                  }
                  finally fos.close
               }
               finally is.close
            }
         }
      }
      finally zipFile.close
   }

   @deprecated
   @throws(classOf[IOException])
   def unzipFile(fileZip: String, destDir: File) =
   {
      val buffer = new Array[Byte](1024)
      val zis    = new ZipInputStream( new FileInputStream(fileZip) )
      try
      {
         var zipEntry = zis.getNextEntry()

         while ( zipEntry != null )
         {
            val aNewFile = newFile(destDir, zipEntry)
            if ( zipEntry.isDirectory )
            {
               if( !aNewFile.isDirectory() && !aNewFile.mkdirs() )
                  throw new IOException("Failed to create directory " + aNewFile)
            }
            else
            {
               // parent directories may be missing from the archive
               val parent = aNewFile.getParentFile()
               if ( !parent.isDirectory() && !parent.mkdirs() )
                  throw new IOException("Failed to create directory " + parent)

               val fos = new FileOutputStream(aNewFile)
               try
               {
                  var len = zis.read(buffer)
                  // read returns -1 at the end of the current entry, which ends the copy. getNextEntry
                  // then moves to the next entry.
                  while ( len > 0 )
                  {
                     fos.write(buffer, 0, len)
                     len = zis.read(buffer)
                  }
               }
               finally fos.close()
            }
            zipEntry = zis.getNextEntry()
         }
         zis.closeEntry()
      }
      finally zis.close()
   }

   @deprecated
   @throws(classOf[IOException])
   private def newFile(destinationDir: File, zipEntry: ZipEntry) : File =
   {
      // Canonical paths resolve ".." and symlinks, so an entry named "../x" is caught even though
      // its raw name looks relative.
      val destFile = new File(destinationDir, zipEntry.getName())

      val destDirPath = destinationDir.getCanonicalPath()
      val destFilePath = destFile.getCanonicalPath()

      // The separator is appended so that a sibling such as "/out2" does not pass as inside
      // "/out". An entry that resolves to the destination itself is rejected too.
      if ( !destFilePath.startsWith(destDirPath + File.separator) )
         throw new IOException("Entry is outside of the target dir: " + zipEntry.getName)

      destFile
   }

   @deprecated
   def deleteFolderContent(folder: File) : Boolean = deleteFolder( folder,true)

   /**
    * Subdirectories are always removed whole, and only the top folder honours contentOnly. The
    * result is true only when every delete succeeded.
    */
   @deprecated
   def deleteFolder(folder: File, contentOnly: Boolean) : Boolean =
   {
      val files = folder.listFiles
      var success = true

      // listFiles is null for a plain file or an unreadable folder. Then only the folder itself is
      // deleted, when contentOnly is false.
      if ( files != null ) {
         files.foreach {
           f =>
              if ( f.isDirectory )
                 success = deleteFolder( f, contentOnly = false ) && success
              else
                 success = f.delete() && success
         }
      }

      if ( !contentOnly )
         success = success && folder.delete()

      success
   }
}
