package jpos.onlinequeries;

import JCP.JcpApi;
import JCP.JcpObject;
import JCP.JcpRequestResult;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.Calendar;

import jpos.DlgMessage;
import jpos.PosUtils;
import jpos.Settings;
import jpos.StoreParams;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public final class OnlineQueryProvider extends JcpObject{
	private int onlineQueryProviderID=-1;
	private StoreParams storeparams;
	
	public OnlineQueryProvider(StoreParams storeparams){
		this.storeparams=storeparams;
	}
	
	public StoreParams getStoreParams(){
		return this.storeparams;
	}
	
	private int getOnlineQueryProviderInstance() {
		if (onlineQueryProviderID == -1 ) {
			try{
				JcpRequestResult result = JcpApi.CreateObject("{CB6D6C10-5013-4E46-B8C3-2E7A58763C79}", "Bass.Ap21.Pos.PosPlatformExchange.OnlineQueryProvider", new Object[] { });
				if(result.getSuccess()){
					onlineQueryProviderID = result.getRequestResultAsInt();
				}
				else{
					throw new Exception(result.getCustomMessage() + "\r\n" + result.getErrorMessage()+ "\r\n" + result.getStackTrace());
				}
			} catch (Exception e) {
				PosUtils.logError(e);
				onlineQueryProviderID = -1;
			}
		}
		return onlineQueryProviderID;
	}
	
	public OnlineQuery getOnlineQuery(String queryType, String data){
		return new OnlineQuery(this, queryType, data.replace("\u0003", "#{CHR3};"),true);
	}
	
	public OnlineQuery getOnlineQuery(String queryType, String data, boolean loggingAllowed){
		return new OnlineQuery(this, queryType, data.replace("\u0003", "#{CHR3};"),loggingAllowed);
	}
	
	public Element executeAndReturnElement(OnlineQuery onlineQuery, boolean showDialogs) throws Exception{
		if(getOnlineQueryProviderInstance()>0 && !storeparams.misMatchVersion){
			JcpRequestResult result = JcpApi.InvokeMethod("{CB6D6C10-5013-4E46-B8C3-2E7A58763C79}", onlineQueryProviderID, "ExecuteQuery", new Object[] {onlineQuery.getQueryType(),onlineQuery.getQueryData()});
			if(result.getSuccess()){
				Element element= processResult(result, onlineQuery, showDialogs);
				return element;
			}
			else{
				throw new Exception(result.getErrorMessage());
			}
		}
		return null;
	}
	
	private Element processResult(JcpRequestResult result, OnlineQuery onlineQuery, boolean showDialogs){
		try{
			String resultString=result.getRequestResultAsXmlString();
			logOnlineQuery(resultString, onlineQuery);
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = builder.build(new StringReader(resultString));
			Element returnXml=doc.getRootElement();
			if(returnXml.getName().equals("Error")){
				if(returnXml.getAttribute("desc").getValue().equals("LinkDown")){
					this.storeparams.getStatusListener().setStatus(false);
				}
				else if(returnXml.getAttribute("desc").getValue().equals("No Docket")){
					//do nothing
				}
				else{
					if(returnXml.getChild("Exception")!=null){
						String error_message = returnXml.getChild("Exception").getAttributeValue("error_message").replace("\n", "\r\n");
						PosUtils.logError(String.format("%s\r\n%s", returnXml.getAttribute("desc").getValue(), error_message));
					}else{
						if(showDialogs){
							DlgMessage.showMessage(null, returnXml.getAttribute("desc").getValue(), StoreParams.res.getString("Error"), -1, 0);
						}
					}
				}
				return null;
			}
			else{
				return returnXml;
			}
		}catch (Exception e) {
			PosUtils.logError(e);
			return null;
		}
	}
	
	private static void logOnlineQuery(String payload, OnlineQuery onlineQuery){
		try{
			if(onlineQuery.isLoggingAllowed() && Settings.isOnlineQueryWriteToDisk()==true){
				PosUtils.createDirectory("OnlineQueryOutput");
				long uniqueId=Calendar.getInstance().getTimeInMillis();
				File queryDataFile = new File("OnlineQueryOutput", String.format("IIS_%s_%d.txt", onlineQuery.getQueryType(), uniqueId));
				queryDataFile.createNewFile();
				try(BufferedWriter queryDataWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(queryDataFile), "UTF8"))) {
					queryDataWriter.write(onlineQuery.getQueryData());
				}
				File queryOutputFile = new File("OnlineQueryOutput", String.format("IIS_%s_%d.xml", onlineQuery.getQueryType(), uniqueId));
				queryOutputFile.createNewFile();
				try(BufferedWriter queryOutputWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(queryOutputFile), "UTF8"))) {
					queryOutputWriter.write(payload);
				}
			}
		}catch(Exception ex){
			PosUtils.logError(ex);
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if(this.onlineQueryProviderID>0){
			JcpApi.ReleaseObject("{CB6D6C10-5013-4E46-B8C3-2E7A58763C79}", onlineQueryProviderID);
			this.onlineQueryProviderID=-1;
		}
	}
	
}
