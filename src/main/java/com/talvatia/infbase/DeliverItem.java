/*
 * Describes one deliverable item: a time window that starts at StartTime and lasts DeliverMinutes,
 * plus DeliverSetting targets. shouldDeliverTo returns true if any non-null setting matches.
 */
package com.talvatia.infbase;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class DeliverItem {
	public  UUID   ItemGuid;
    public  Date  StartTime;
    public  int    DeliverMinutes;
    public  int    Frequency;
    public  String  FileName = null;
    public  String  Text = null;
    public  final ArrayList<DeliverSetting> DeliverSettings = new ArrayList<DeliverSetting>();
 
    public Boolean  shouldDeliverTo(String pageName, String resourceName)
    {
         for (int i =0; i < DeliverSettings.size(); i++)
        {
        	DeliverSetting setting = DeliverSettings.get(i);
            if (setting == null)
                continue;

            if (setting.shouldDeliverTo(pageName, resourceName))
            {
                return true;
            }
        }

        return false;
    }


    public Boolean shouldDeliver()
    {

        long timePassed = System.currentTimeMillis() - StartTime.getTime();
        // The long cast keeps the minutes-to-milliseconds product from overflowing int. A
        // StartTime in the future gives a negative timePassed, so this returns false.
        return (timePassed >= 0) && (timePassed < ((long)DeliverMinutes * 60 * 1000));
    }

    public Boolean isFinish()
    {
        long timePassed = System.currentTimeMillis() - StartTime.getTime();
        // This is not the negation of shouldDeliver: before StartTime, both return false.
        return timePassed >= ((long)DeliverMinutes * 60 * 1000);
    }
}
