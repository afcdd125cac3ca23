/*
 * Carries the parameters of one timed-text request: the query parameter names used for language
 * and file name, the raw language string, the parsed language IDs and the requested file name.
 * parseTimedTextLanguageIDs turns a raw language string into the ID list that setLanguageIDs can
 * store.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class TimedTextRequest
{

    private static final Class<TimedTextRequest> selfClass = com.lanteza.wms.timedtext.model.TimedTextRequest.class;
    private static final Object logPrefix = com.lanteza.util.Base64.getChars(15 * 5, "");
    protected String captionLanguageQueryParameter;
    /**
     * Starts as an empty list and cannot become null, because setLanguageIDs ignores null.
     */
    protected List<String> languageIDs;
    protected String captionLanguageStr;
    protected String filenameQueryParameter;
    protected String filename;

    public TimedTextRequest()
    {
        languageIDs = new ArrayList<String>();
        // The file name query parameter defaults to an empty string, while the file name itself
        // starts as null.
        filenameQueryParameter = "";
        filename = null;
    }

    public String getLanguageUrlRequestName()
    {
        return captionLanguageQueryParameter;
    }

    public void setLanguageURLRequestName(String name)
    {
        captionLanguageQueryParameter = name;
    }

    public String getLanguageRequestStr()
    {
        return captionLanguageStr;
    }

    public void setLanguageRequestStr(String namesList)
    {
        captionLanguageStr = namesList;
    }

    public void setFilenameQueryParam(String value)
    {
        filenameQueryParameter = value;
    }

    public String getFilenameQueryParameter()
    {
        return filenameQueryParameter;
    }

    public void setFilename(String name)
    {
        filename = name;
    }

    public String getFilename()
    {
        return filename;
    }

    public List<String> getLanguageIDs()
    {
        return languageIDs;
    }

    public void setLanguageIDs(List<String> languageIDList)
    {
        // A null list is ignored and the current one kept. A non-null list is stored as given, so
        // later changes the caller makes to it show here.
        if (languageIDList != null)
            languageIDs = languageIDList;
    }

    /**
     * Never returns null. Empty or blank input yields an empty list, and an exception leaves
     * whatever entries were added before it.
     */
    public static List<String> parseTimedTextLanguageIDs(String languagesStr)
    {
        ArrayList<String> languageIDList = new ArrayList<String>();
        try
        {
            if (StringUtils.isEmpty(languagesStr) || StringUtils.isBlank(languagesStr))
                return languageIDList;
            // Only the space character is removed; tabs and other whitespace remain inside the
            // IDs.
            String formatedStr = languagesStr.replaceAll(" ", "");
            if (StringUtils.isEmpty(formatedStr) || StringUtils.isBlank(formatedStr))
                return languageIDList;
            // String.split with no limit keeps empty pieces between consecutive delimiters but
            // drops trailing empty pieces.
            String subStrings[] = formatedStr.split(com.lanteza.util.JSON.endsWith("", 29 + 26));
            String parts[] = subStrings;
            int count = parts.length;
            for (int j = 0; j < count; j++)
            {
                String str = parts[j];
                // a placeholder entry stands for the default locale's language
                if (com.lanteza.util.JSON.endsWith("", 81 + 33).equals(str))
                    str = Locale.getDefault().getISO3Language();
                languageIDList.add(str);
            }

        } catch (Exception exception)
        {
        }
        return languageIDList;
    }

    @Override
    public String toString()
    {
        // Formats the prefix, the IDs and the file name, printing an empty string when no file
        // name is set.
        return String.format(com.lanteza.util.JSON.endsWith("", 35 + 61), new Object[] {
                logPrefix, languageIDs, filename != null ? filename : ""
        });
    }
}
