package com.bridano;

import com.telnobex.FastXml;

//==================================================================================================
// Interface class for callback function in case packet ID matched
//==================================================================================================
public abstract class IQResultCallback {
  //............................................................................................
	public abstract void IQResult(FastXml X, String from, String to, String ID, String Type);
}
