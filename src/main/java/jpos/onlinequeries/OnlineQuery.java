/*
 * Bundles a query type, its data and a logging flag with the provider that runs it; getXML passes
 * the query back to that provider and returns the reply element.
 */
package jpos.onlinequeries;

import jpos.PosUtils;

import org.jdom.Element;

public class OnlineQuery {
	private OnlineQueryProvider provider;
	private String queryType;
	private String data;
	private boolean loggingAllowed;
	
	public OnlineQuery(OnlineQueryProvider provider, String queryType, String data, boolean loggingAllowed){
		this.provider=provider;
		this.queryType=queryType;
		this.data=data;
		this.loggingAllowed=loggingAllowed;
	}
	
	public Element getXML(){
		return getXML(true);
	}
	
	public Element getXML(boolean showDialogs){
		try{
			return this.provider.executeAndReturnElement(this, showDialogs);
		}catch(Exception ex){
			// Any exception from the provider is logged and becomes null, so callers cannot tell a
			// failure apart from a query that returned no element.
			PosUtils.logError(ex);
			return null;
		}
	}
	
	public String getQueryType(){
		return queryType;
	}
	
	public String getQueryData(){
		return this.data;
	}
	
	public boolean isLoggingAllowed() {
		return loggingAllowed;
	}
}
