/*
 * Static helpers for file metadata and for converting paths between the host's native form and a
 * slash-separated network form. On a Windows host, detected once at class load, native paths like
 * C:\dir become /C:/dir for the network and are turned back on the way in. On other hosts the path
 * conversions return their input unchanged. Content type detection goes through one shared Tika
 * instance, and createContentDescriptor combines detection, path conversion and file attributes
 * into a descriptor for a file.
 */
package io.miviVia.fileSystem;

import io.miviVia.content.ContentDescriptor;
import io.miviVia.content.FileType;
import io.miviVia.content.MIMEType;
import io.miviVia.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tika.Tika;

public final class FileUtils
{
   private static final Logger LOG = Logger.getLogger(FileUtils.class.getSimpleName());
   /**
    * Read once from Utils at class load; the host-dependent methods below branch on it through
    * isHostWindows.
    */
   public static boolean hostIsWindows = Utils.getOperatingSystem().equals(Utils.OperatingSystem.windows);
   public static final Pattern WINDOWS_NETWORK_DIR_PATTERN = Pattern.compile("^/([a-zA-Z]:)(.*)");
   public static final Pattern WINDOWS_NATIVE_DIR_PATTERN = Pattern.compile("^([a-zA-Z]:)(.*)");
   public static final String NETWORK_SEPARATOR = "/";
   public static final char NETWORK_SEPARATOR_CHARACTER = '/';
   public static final String WINDOWS_SEPARATOR = "\\";
   public static final char WINDOWS_SEPARATOR_CHARACTER = '\\';
   private static final Tika tika = new Tika();

   public static boolean isHostWindows()
   {
      return hostIsWindows;
   }
   
   public static String getHostSeparator()
   {
      return isHostWindows() ? WINDOWS_SEPARATOR : NETWORK_SEPARATOR;
   }

   public static char getHostSeparatorCharacter()
   {
      return isHostWindows() ? WINDOWS_SEPARATOR_CHARACTER : NETWORK_SEPARATOR_CHARACTER;
   }   
   
   public static String getFileExtension(File file)
   {
      var fileName = file.getName();
      // The index > 0 test excludes names starting with a dot: '.profile' gives '', 'a.TXT' gives
      // 'txt', and 'x.tar.gz' gives 'gz'.
      int index = fileName.lastIndexOf('.');
      return index > 0 ? fileName.substring(index + 1).toLowerCase() : "";
   }

   /**
    * Synchronized so callers use the shared Tika instance one at a time. A read failure yields
    * unknown instead of an exception.
    */
   public static synchronized FileType getFileContentType(File file)
   {
      try
      {
         String mimeType = tika.detect(file);
         FileType result = MIMEType.toFileType(mimeType);
         // MIME types that MIMEType maps to unknown are logged as warnings but still returned as
         // unknown.
         if (FileType.unknown.equals(result))
         {
            LOG.log(Level.WARNING, "MIME Type {0} for file {1} was not converted property", new Object[]{mimeType, file.getName()});
         } else
         {
            LOG.log(Level.INFO, "Set fileContentType of {0} to {1}", new Object[]{file.getName(), result});
         }
         return result;
      } catch (IOException e)
      {
         return FileType.unknown;
      }
   }

   public static ContentDescriptor createContentDescriptor(String fromPathName, String toPathName, String contentDescription)
   {
      try
      {
         File fromFile = new File(fromPathName);
         // The descriptor receives an open stream on the source file. Any IOException, including a
         // missing file, makes the method return null.
         var contentDescriptor = new ContentDescriptor(fromPathName, FileType.unknown, new FileInputStream(fromFile));
         // The target name is stored in network form via hton.
         contentDescriptor.setToFileName(hton(toPathName)).setWritePermission(fromFile.canWrite())
            .setExecutePermission(fromFile.canExecute()).setContentDescription(contentDescription)
            .setFileContentType(FileUtils.getFileContentType(fromFile));
         BasicFileAttributes fileAttributes = Files.readAttributes(fromFile.toPath(), BasicFileAttributes.class);
         contentDescriptor
            .setCreateTime(fileAttributes.creationTime().toMillis())
            .setLastModifiedTime(fileAttributes.lastModifiedTime().toMillis())
            .setLastAccessTime(fileAttributes.lastAccessTime().toMillis());
         return contentDescriptor;
      } catch (IOException e)
      {
         return null;
      }
   }

   public static String vtop(String hostPathName)
   {
      // Strips the leading backslash that ptov adds, turning \C:\dir back into C:\dir; does
      // nothing off Windows.
      if (isHostWindows() && hostPathName.startsWith(getHostSeparator()))
      {
         return hostPathName.substring(1);
      }
      return hostPathName;
   }

   public static String ptov(String hostPathName)
   {
      if (isHostWindows())
      {
         // Prefixes a drive path with the host separator, so C:\dir becomes \C:\dir. Paths without
         // a drive letter pass through unchanged.
         Matcher matcher = WINDOWS_NATIVE_DIR_PATTERN.matcher(hostPathName);
         if (matcher.matches())
            return getHostSeparator() + matcher.group(1) + matcher.group(2);
      }
      return hostPathName;
   }

   public static String hton(String hostFilePath)
   {
      String networkFilePath = FileUtils.ptov(hostFilePath);
      // Convert path from Windows format to network format if on Windows host
      if (isHostWindows())
      {
         StringBuilder sb = new StringBuilder();
         boolean separatorDetected = false;
         // Each single backslash becomes one slash, written only when the next character arrives,
         // and a pair of backslashes collapses to one slash. Tracing \C:\dir\ gives /C:/dir/.
         for (int i = 0; i < networkFilePath.length(); i++)
         {
            char c = networkFilePath.charAt(i);
            if (c == FileUtils.getHostSeparatorCharacter())
            {
               if (separatorDetected)
               {
                  separatorDetected = false;
                  sb.append(FileUtils.NETWORK_SEPARATOR_CHARACTER);
               } else
               {
                  separatorDetected = true;
               }
            } else
            {
               if (separatorDetected)
               {
                  sb.append(FileUtils.NETWORK_SEPARATOR_CHARACTER);
                  separatorDetected = false;
               }
               sb.append(c);
            }
         }
         // Writes a separator that is still pending at the end of the path.
         if (separatorDetected)
         {
            sb.append(FileUtils.NETWORK_SEPARATOR_CHARACTER);
         }
         networkFilePath = sb.toString();
      }
      LOG.log(Level.FINER, "virtual host [{0}] -> network [{1}]", new Object[]
      {
         hostFilePath, networkFilePath
      });
      return networkFilePath;
   }

   public static String ntovh(String networkFilePath)
   {
      String hostFilePath = networkFilePath;
      if (isHostWindows())
      {
         StringBuilder sb = new StringBuilder();
         // Every slash becomes a backslash with no collapsing, so /C:/dir gives \C:\dir, which
         // vtop then turns into C:\dir.
         for (int i = 0; i < networkFilePath.length(); i++)
         {
            char c = networkFilePath.charAt(i);
            if (c == FileUtils.NETWORK_SEPARATOR_CHARACTER)
            {
               sb.append(FileUtils.getHostSeparator());
            } else
            {
               sb.append(c);
            }
         }
         hostFilePath = sb.toString();
      }
      LOG.log(Level.FINER, "network [{0}] -> virtual host [{1}]", new Object[]
      {
         networkFilePath, hostFilePath
      });
      return hostFilePath;
   }
}
