/*
 * Relays shipping requests to a platform exchange through JcpApi.InvokeStaticMethod and returns
 * its result string. Both methods take the platform name and the request JSON, return the raw
 * result JSON on success, and otherwise throw an Exception carrying the exchange's error message,
 * which ShippIt catches and logs.
 */
package jpos.custorder;

import JCP.JcpApi;
import JCP.JcpRequestResult;

public class ShippItProvider
{

	public static String ProcessTransaction(String platform, String requestData) throws Exception
	{
		JcpRequestResult result = JcpApi.InvokeStaticMethod("{CB6D6C10-5013-4E46-B8C3-2E7A58763C79}","Bass.Ap21.Pos.PosPlatformExchange.ShippingProvider", "SendShippingRequest",new Object[] { platform, requestData });
		
		if (result.getSuccess())
		{
			return result.getRequestResultAsString();
		}
		else
		{
			throw new Exception(result.getErrorMessage());
		}

	}
	
	public static String DeleteTransaction(String platform, String requestData) throws Exception
	{
		JcpRequestResult result = JcpApi.InvokeStaticMethod("{CB6D6C10-5013-4E46-B8C3-2E7A58763C79}","Bass.Ap21.Pos.PosPlatformExchange.ShippingProvider", "SendDeleteRequest", new Object[] { platform, requestData });
		
		if (result.getSuccess())
		{
			return result.getRequestResultAsString();
		}
		else
		{
			throw new Exception(result.getErrorMessage());
		}

	}	
	
	
}
