/*
 * Process-wide singleton property set, filled from an sdk.properties file in the directory that
 * VocUtils.getDataPath returns, and read back through typed lookups. Call loadProperties first;
 * until it succeeds, getBoolean returns the caller's default.
 */
package com.akamai.android.sdk;

import android.content.Context;

import com.akamai.android.sdk.util.VocUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

class SdkProperties extends Properties {

	private SdkProperties()
	{
	}
	private static final SdkProperties instance = new SdkProperties();
	
	public static SdkProperties getInstance() {
		return instance;
	}
	
	public boolean loadProperties(Context context)
	{
		try{
				String propertiesFilePath = VocUtils.getDataPath(context) + "sdk.properties";
				
				File propertyFile = new File(propertiesFilePath);
				if(propertyFile.exists())
				{
					InputStream in = new FileInputStream(propertyFile);
				    load(new InputStreamReader(in, "UTF-8"));
					in.close();
				}
				else
				{
					return false;
				}
		}
		catch (Exception e)
		{
			return false;
		}
	
		return true;
	}
	
	public boolean getBoolean(String name, boolean defaultValue)
	{
		boolean value = defaultValue;
		try{
			
			// A stored value that is not "true" in any letter case parses to false, not to the
			// default, so "yes" reads as false.
			value = Boolean.parseBoolean(this.getProperty(name,String.valueOf(defaultValue)));
		}
		catch(Exception e)
		{
			
		}
		return value;
			
	}
	
	
	
}
