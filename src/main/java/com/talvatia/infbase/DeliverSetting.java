/*
 * Matches a page and a resource by name, ignoring case. It returns true only when PageName equals
 * the page and some non-null ShowObjects entry equals the resource.
 */
package com.talvatia.infbase;

import java.util.ArrayList;

public class DeliverSetting {
	public String PageName;
    public final ArrayList<String>  ShowObjects = new ArrayList<String>();

    public Boolean shouldDeliverTo(String pageName, String resourceName)
    {
         // PageName must be non-null, because the comparison is called on it.
         if (PageName.equalsIgnoreCase(pageName))
        {
        	for (int i =0; i < ShowObjects.size(); i++)
            {
        		String showObjectName = ShowObjects.get(i);
                if (showObjectName == null)
                    continue;

                if (showObjectName.equalsIgnoreCase(resourceName))
                {
                    return true;
                }
            }
        }

        return false;
    }
}
