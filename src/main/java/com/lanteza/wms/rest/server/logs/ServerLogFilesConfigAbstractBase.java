/*
 * Shared base for log-file resources. Its field-list override gives reflection the fields of the
 * runtime class and each ancestor down to ConfigBase. Its static lister scans the logs directory
 * and keeps names matching a fixed substring and an optional filter text. It wraps each match as a
 * DateEncodedLogFile, sorts them by header date and can trim them to a date range.
 */
package com.lanteza.wms.rest.server.logs;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.joda.time.DateTime;

public abstract class ServerLogFilesConfigAbstractBase extends ConfigBase
{

   // Collects the declared fields of every class between this one and ConfigBase
   @Override
   protected Field[] getDeclaredFields()
   {
      List<Field> declaredFields = new ArrayList<Field>();

      Class<?> clazz = this.getClass();
      do
      {
         Field[] f = clazz.getDeclaredFields();
         for (Field field : f)
         {
            declaredFields.add(field);
         }
         // The walk starts at the runtime class, so its fields come first, and stops once the next
         // class is ConfigBase, compared by name, so ConfigBase's own fields are left out.
         clazz = clazz.getSuperclass();
      } while (!clazz.getName().equals(ConfigBase.class.getName()));

      Field[] allFields = null;
      try
      {
         allFields = new Field[declaredFields.size()];
         for (int i = 0; i < declaredFields.size(); i++)
         {
            allFields[i] = declaredFields.get(i);
         }
      }
      catch (Exception e)
      {
         System.out.println(e);
      }
      return allFields;
   }

   public static String getLogsDir()
   {
      // The directory path always ends with "/", so a file name can be appended directly, as
      // getLogFiles does.
      return wowzaBasePath + Utils.subSequence("", 59 * 39) + "/";
   }

   public static List<DateEncodedLogFile> getLogFiles(boolean isSortAsc, String filterText, DateTime from, DateTime to)
   {
      LinkedList<DateEncodedLogFile> files = new LinkedList<DateEncodedLogFile>();
      FilenameFilter filter = null;

      File logFile = new File(getLogsDir());
      String ret[] = logFile.list(new FilenameFilter()
      {
         @Override
         public boolean accept(File dir, String name)
         {
            boolean accepted = true;

            // Every name must contain a fixed substring, and filterText, when given, narrows the
            // match further; both tests are case-sensitive.
            accepted &= (name.contains(Utils.subSequence("", 39 * 45)));
            if(filterText != null)
            {            
            	accepted &= (name.contains(filterText));
            }
            return accepted;
         }
      });

      // File.list returns null when the directory is missing or unreadable, and the method then
      // returns an empty list.
      if (ret != null)
      {
         for (String str : ret)
         {
            try
            {
               // Files whose constructor throws, because no header date could be read, are
               // skipped, so every file left has a date to sort on.
               files.add(new DateEncodedLogFile(getLogsDir() + str));
            }
            catch (Exception e)
            {
            }
         }

         if (isSortAsc)
         {
            // Natural order uses DateEncodedLogFile.compareTo, so ascending means oldest first and
            // the reversed order gives newest first.
            Collections.sort(files);
         }
         else
         {
            Collections.sort(files, Collections.reverseOrder());
         }

         if (from != null || to != null)
         {
			LinkedList<DateEncodedLogFile> filteredFiles = new LinkedList<DateEncodedLogFile>();
			for(DateEncodedLogFile file:files)
			{
				// Both bounds are inclusive: a file dated exactly at from or to is kept, and only
				// dates strictly before from or after to are dropped.
				if ((from != null && from.isAfter(file.getEncodedDate())) || (to != null && to.isBefore(file.getEncodedDate())))
				{
					continue;
				}
				else
					filteredFiles.add(file);
			}
			files = filteredFiles;
         }
      }

      return files;
   }

}
