/*
 * Decides whether registration should be delayed, based on two preference flags and a time-of-day
 * policy string. The policy is parsed once into inclusive minute-of-day ranges, stored as
 * "start-stop" strings. The current UTC time in minutes is then tested against each range. Entries
 * are comma separated. A policy containing a colon is read as HH:MM-HH:MM ranges; otherwise it is
 * read as whole hours, either single hours or H-H ranges. An entry that fails to parse is logged
 * and skipped.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.util.AnaUtils;

import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.TimeZone;

class TodChecker {
    private Context context;
    /**
     * Each entry holds "start-stop" in minutes since midnight, bounds inclusive. Nothing here
     * clears the list, so a policy parsed once stays in use for this instance.
     */
    private LinkedList<StringBuffer> timeSlots;

    TodChecker(Context context) {
        this.context = context;
        this.timeSlots = new LinkedList<StringBuffer>();
    }
    public boolean shouldDelayRegistration() {
        SharedPreferences prefs = AnaUtils.getSDKSharedPreferences(context);
        boolean delayReg = prefs.getBoolean("delay_registration", false);
        boolean reRegOnCacheFill = prefs.getBoolean("re_register_on_cache_fill", false);
        // When both flags are true, the delay is forced without consulting the policy.
        if (delayReg && reRegOnCacheFill) {
        	return true;
        }
    	boolean shouldDelayReg = false;
        // If the policy yields no valid slot, the list stays empty and the policy is parsed again
        // on the next call.
        if (this.timeSlots.isEmpty()) {
        	// Parse the time of day policy once
        	parseTodPolicy();
        }
        shouldDelayReg = isCurrentTimeInSlot();
        return shouldDelayReg;
    }
    private void parseTodPolicy() {

        String todValue = AnaUtils.getTodPolicy(context).trim();
        // The presence of a colon picks the format. For example, "22:30-01:15" is read in minutes,
        // while "9-17,20" is read in hours.
        if (!todValue.contains(":")) {
            parseTimeSlots(todValue);
        } else {
            parseTimeSlotsWithColon(todValue);
        }
    }
    private void parseTimeSlotsWithColon(String todValue) {
        String[] timeSlots = todValue.toString().split(",");
        if (timeSlots != null) {
            // Parse each time slots
            for (String timeSlot : timeSlots) {
                try {
                    String[] slots = timeSlot.split("-");
                    // Entries that do not split into exactly two parts around a dash are skipped.
                    if (slots == null || slots.length != 2) {
                        //This is not a valid slot skip
                        continue;
                    }
                    String[] startSlots = slots[0].split(":");
                    // For example, a start of "9:30" gives 60*9+30 = 570.
                    int todStartMinute = 60 * Integer.valueOf(startSlots[0]) + Integer.valueOf(startSlots[1]);

                    // Get the stop time
                    String[] stopSlots = slots[1].split(":");
                    int todStopMinute = 60 * Integer.valueOf(stopSlots[0]) + Integer.valueOf(stopSlots[1]);
                    StringBuffer slot = new StringBuffer();
                    // When start is later than stop, the range crosses midnight. For example,
                    // 22:30-01:15 gives 1350 and 75, stored as "1350-1439" and "0-75".
                    if (todStartMinute <= todStopMinute) {
                        //This start and stop are in same day
                        slot.append(todStartMinute);
                        slot.append("-");
                        slot.append(todStopMinute);
                        this.timeSlots.add(slot);
                    } else {
                        // Start time and stop time cross midnight, so split into start to 23:59 and 00:00 to stop
                        int midNightMins = 23*60+59;
                        slot.append(todStartMinute);
                        slot.append("-");
                        slot.append(midNightMins);
                        this.timeSlots.add(slot);
                        slot = new StringBuffer();
                        slot.append(0);
                        slot.append("-");
                        slot.append(todStopMinute);
                        this.timeSlots.add(slot);
                    }
                } catch (Exception e) {
                    // A missing minute part or a non-numeric value skips only this entry. The log
                    // message shows the whole policy.
                    Logger.e("AnaTodChecker: Invalid Time of day format, skipping this slot " + todValue);
                }
            }
        }
    }
    /**
     * Whole-hour ranges include the stop hour up to its 59th minute. For example, "9-17" becomes
     * "540-1079". Stop must be greater than start, so these ranges never wrap past midnight, and
     * both values must lie in 0 to 24.
     */
    private void parseTimeSlots(String todValue) {
        String[] timeSlots = todValue.split(",");
        // Parse each time slots
        for (String timeSlot : timeSlots) {
            String[] slots = timeSlot.split("-");
            if (slots.length == 2) {
            	try {
	                int todStart = Integer.valueOf(slots[0]);
	                int todStop = Integer.valueOf(slots[1]);
	                // Determine start hour and stop hour
	                if (todStop <= todStart || todStart < 0 || todStart > 24 || todStop < 0 || todStop > 24) {
	                	continue; // skip this slot since this is not correct slot
	                }
	                StringBuffer slot = new StringBuffer();
	                slot.append(todStart*60);
	                slot.append("-");
	                slot.append(todStop*60+59);
	                this.timeSlots.add(slot);
                } catch (NumberFormatException e) {
                	Logger.e("AnaTodChecker: Invalid Time of day format, skipping this slot");
                }

            } else if (slots.length == 1) {
            	try {
                    int todStart = Integer.valueOf(slots[0]);
                    if (todStart < 0 || todStart >= 24) {
                    	continue;
                    }

                    StringBuffer slot = new StringBuffer();
                    slot.append(todStart*60);
                    slot.append("-");
                    slot.append(todStart*60+59);
                    this.timeSlots.add(slot);
            	} catch (NumberFormatException e) {
            		Logger.e("AnaTodChecker: Invalid Time of day format, skipping this slot" + todValue);
            	}
            } else {
            	// An entry with more than one dash stops parsing. Slots added before it are kept,
            	// and all entries after it are ignored.
            	break; // This not a valid time of day format
            }
        }
    }
    private boolean isCurrentTimeInSlot() {
        boolean ret;
        try {
            SimpleDateFormat dtf = new SimpleDateFormat("HH:mm");
            // Times are compared in UTC, so policy hours mean UTC whatever the device's time zone.
            dtf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
            //Get the current time in UTC format
            String currentTime = dtf.format(System.currentTimeMillis());
            for (StringBuffer slot : this.timeSlots) {
                String[] slots = slot.toString().split("-");
                if (slots != null && slots.length == 2) {
                    long start = Integer.valueOf(slots[0]);
                    long stop = Integer.valueOf(slots[1]);
                    String[] currSplit = currentTime.split(":");
                    // Converts the formatted "HH:mm" to minutes. For example, 14:05 gives 845.
                    long current = 60 * Integer.valueOf(currSplit[0]) + Integer.valueOf(currSplit[1]);

                    if (current >= start && current <= stop) {
                        return true;
                    }
                }
            }
            ret = false;
        } catch (Exception e) {
            // Any parsing failure here means no delay.
            ret = false;
        }
        return ret;
    }
}
