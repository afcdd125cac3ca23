/*
 * Applies a batch of property writes from one mixed array to named shared objects, then idles each
 * affected client once. Each key names a shared object and a property, split at a separator; the
 * value is written to that property. An optional flag chooses the persistent or the non-persistent
 * set of shared objects. Any exception stops the rest of the batch, and writes already made stay
 * in place.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjectClient;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ModuleFastSharedObject extends ModuleBase
{
	public void setSharedObjectProperties(IClient client, RequestFunction function, AMFDataList params)
	{
        try
        {
            Set<Client> clientsToIdle = new HashSet<Client>();
            Set<String> soNamesChecked = new HashSet<String>();
            
            boolean isPersistentObject = false;
            
            // PARAM1 must exist and be a mixed array; otherwise the cast or get throws, the catch
            // logs it, and nothing is set.
            AMFDataMixedArray propertiesToSet = (AMFDataMixedArray)params.get(PARAM1);
            
            // The persistence flag is optional and stays false when only PARAM1 was sent.
            if (PARAM2 < params.size())
            {
                isPersistentObject = params.getBoolean(PARAM2);
            }
            
            WMSLogger logger = null;
            
            // The logger is fetched only when info logging is on, and is then used for debug
            // messages; when it stays null, every log call in the loop is skipped.
            if (WMSLoggerFactory.getLogger(null).isInfoEnabled())
                logger = WMSLoggerFactory.getLogger(null);
            
            if (logger != null)
                logger.debug(Base64.getChars(291/94,""));
                
            // Objects are looked up only in the set chosen by the flag, so a name that exists only
            // in the other set is treated as missing.
            ISharedObjects soManager = client.getAppInstance().getSharedObjects(isPersistentObject);
            
            int size = propertiesToSet.size();
            
            String soName = "";
            String soPropertyName = "";
            String key = "";
            
            // the last looked-up shared object is reused for consecutive keys with the same name
            String lastSoName = "";
            ISharedObject lastSo = null;
            
            ISharedObject so = null;
            
            for (int i = 0; i < size; i++)
            {
                key = propertiesToSet.getKey(i);
                AMFData val = propertiesToSet.get(i);
                            
                int sep = key.indexOf("");
                
                if (sep < 0)
                {
                    continue;
                }
                             
                // Text before the separator names the shared object; the property name starts one
                // character after the separator position.
                soName = key.substring(0, sep);
                soPropertyName = key.substring(sep + 1);
                
                // Only the last lookup is cached, so names A, A, B, A cost three lookups. A null
                // result is cached too, which skips repeated lookups for a missing object.
                if (soName.equals(lastSoName))
                {
                    so = lastSo;
                }
                else
                {
                    so = soManager.get(soName);
                    lastSoName = soName;
                    lastSo = so;
                }

                if (so != null)
                {
                    if (logger != null)
                        logger.debug(Base64.getChars(50+97,"")+soName+JSON.endsWith("",57+77)+soPropertyName+"");
    
                    so.setProperty(soPropertyName, val);
                    
                    // collect the shared object's clients so they can be idled to flush changes
                    
                    if (!soNamesChecked.contains(soName))
                    {
                        for (SharedObjectClient soc : so.getClients())
                        {
                            clientsToIdle.add(soc.getClient());
                        }
                        
                        soNamesChecked.add(soName);
                    }
                }
                else
                {
                    // Writes for a shared object that does not exist in the chosen set are
                    // dropped, with only a debug message.
                    if (logger != null)
                        logger.debug(Base64.getChars(736/111,"")+soName+JSON.endsWith("",-52 - 2)+soPropertyName+Base64.getChars(48+17,""));
                }
            }
            
            // Idling happens after every write is applied, so each client is idled once for the
            // whole batch instead of once per property.
            Iterator<Client> idleClients = clientsToIdle.iterator();
            
            while (idleClients.hasNext())
            {
                Client c = idleClients.next();
                
                if (logger != null)
                    logger.debug(Base64.getChars(20+91,"")+c.getClientId());
                
                c.doIdle();
            }
        }
        catch(Exception e)
        {
            getLogger().error(Base64.getChars(9*25,""),e);
        }
	}
}
