/*
 * A native function for the AIR runtime whose call ignores its context and arguments and returns
 * null.
 */
package com.zalvolio.dependency.flags;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class AirCommand implements FREFunction
{

	//__________________________________ CONSTRUCTOR AND VARS

	public AirCommand()
	{

	}

	@Override
	public FREObject call(FREContext iContext, FREObject[] args)
	{

		return null;
	}

}
