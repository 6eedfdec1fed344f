/*
 * Holds a named file's content in memory as a byte array, tracks whether the name or data changed,
 * and hands the file to SecureFileSystem to be queued for saving or deleted. Content can be set
 * directly, as a string or JSON, or written through an output stream whose bytes become the data
 * only when that stream is closed. getData, save and close first close any pending stream so its
 * bytes are not lost. One lock guards the state, and equality uses only the file name.
 */
package io.miviVia.fileSystem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;

public final class SecureFile
{
   private String fileName;
   private byte[] data;
   private ByteArrayOutputStream bos;
   private ByteArrayInputStream bis;
   /**
    * Set when the name or data changes and cleared by save; close uses it to skip saving unchanged
    * files.
    */
   private boolean dirty;
   private boolean isClosed = false;
   private final Object LOCK = new Object();

   private SecureFile()
   {
   }

   SecureFile(String fileName)
   {
      this.fileName = fileName;
   }

   public SecureFile setFileName(String fileName)
   {
      synchronized (LOCK)
      {
         if (!Objects.equals(this.fileName, fileName))
         {
            this.fileName = fileName;
            dirty = true;
         }
      }
      return this;
   }

   public String getFileName()
   {
      return fileName;
   }

   public InputStream getInputStream()
   {
      synchronized (LOCK)
      {
         // The stream is created once and reused, reading the data array present at its first
         // call; a later putData does not replace it.
         if (bis == null)
         {
            bis = new ByteArrayInputStream(data);
         }
         return bis;
      }
   }

   public byte[] getData()
   {
      synchronized (LOCK)
      {
         if (bos != null && !isClosed)
         {
            try
            {
               bos.close();
            } catch (IOException ex)
            {
               ex.printStackTrace();
            }
         }
         return data;
      }
   }

   public void putData(byte[] data)
   {
      synchronized (LOCK)
      {
         // Content that is unchanged, compared byte by byte, does not mark the file dirty.
         if (!Arrays.equals(this.data, data))
         {
            this.data = data;
            dirty = true;
         }
      }
   }

   public void putString(String string)
   {
      putData(string.getBytes());
   }

   public String getString()
   {
      synchronized (LOCK)
      {
         if (!isEmpty())
         {
            return new String(data);
         }
         // Returns null for both missing and zero-length data.
         return null;
      }
   }   
   
   public void putJSON(JSONObject json)
   {
      putData(json.toString(0).getBytes());
   }

   public void putJSON(JSONArray json)
   {
      putData(json.toString(0).getBytes());
   }

   public JSONObject getJSONObject()
   {
      if (data != null)
      {
         return new JSONObject(new String(data));
      }
      return new JSONObject();
   }

   public JSONArray getJSONArray()
   {
      if (data != null)
      {
         return new JSONArray(new String(data));
      }
      return new JSONArray();
   }

   public long length()
   {
      if (data == null)
      {
         return 0L;
      }
      return data.length;
   }

   public boolean isEmpty()
   {
      synchronized (LOCK)
      {
         if (data == null)
         {
            return true;
         }
         return data.length == 0;
      }
   }

   public OutputStream getOutputStream()
   {
      synchronized (LOCK)
      {
         if (bos == null)
         {
            isClosed = false;
            // Closing this stream copies its bytes into data through putData, then clears bos so
            // the next getOutputStream call starts a fresh buffer.
            bos = new ByteArrayOutputStream()
            {
               @Override
               public void close() throws IOException
               {
                  super.close(); 
                  SecureFile.this.putData(toByteArray());
                  isClosed = true;
                  bos = null;
               }               
            };
         }
         return bos;
      }
   }

   public boolean delete()
   {
      return SecureFileSystem.deleteSecureFile(this);
   }

   public void save()
   {
      synchronized (LOCK)
      {
         if (bos != null && !isClosed)
         {
            try
            {
               bos.close();
            } catch (IOException ex)
            {
               ex.printStackTrace();
            }
         }
         // Queues unconditionally and clears dirty afterwards. When close calls this, the lock it
         // already holds is simply re-entered.
         SecureFileSystem.queueSecureFileToSave(this);
         dirty = false;
      }
   }
   
   /**
    * Saves only when the name or data changed since the last save, or an output stream is pending.
    */
   public void close()
   {
      synchronized (LOCK)
      {
         if (dirty || (bos != null && !isClosed))
         {
            save();
         }
      }
   }
   
   public static SecureFile fromString(String dataString)
   {
      var result = new SecureFile();
      if (dataString != null)
      {
         // The file name stays null and dirty stays false; the string must be Base64, or decode
         // throws IllegalArgumentException.
         result.data = Base64.getDecoder().decode(dataString);
      }
      return result;
   }
   
   @Override
   public boolean equals(Object o)
   {
      if (this == o)
      {
         return true;
      }
      if (o == null || getClass() != o.getClass())
      {
         return false;
      }
      SecureFile that = (SecureFile) o;
      // Equality depends on the name only, so two files with the same name but different data are
      // equal.
      return fileName.equals(that.fileName);
   }

   @Override
   public int hashCode()
   {
      return fileName.hashCode();
   }
}
