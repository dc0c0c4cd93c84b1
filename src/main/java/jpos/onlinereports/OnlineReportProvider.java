package jpos.onlinereports;

import JCP.JcpApi;
import JCP.JcpObject;
import JCP.JcpRequestResult;

import java.io.StringReader;

import jpos.DlgMessage;
import jpos.PosUtils;
import jpos.StoreParams;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class OnlineReportProvider extends JcpObject{
	private int onlineReportProviderID=-1;
	private StoreParams storeparams;
	
	public OnlineReportProvider(StoreParams sparams){
		this.storeparams=sparams;
	}
	
	private int getOnlineReportProviderInstance() {
		if (onlineReportProviderID == -1 ) {
			try{
				JcpRequestResult result = JcpApi.CreateObject("{CB6D6C10-5013-4E46-B8C3-2E7A58763C79}", "Bass.Ap21.Pos.PosPlatformExchange.OnlineReportProvider", new Object[] { });
				if(result.getSuccess()){
					onlineReportProviderID = result.getRequestResultAsInt();
				}
				else{
					throw new Exception(result.getCustomMessage() + "\r\n" + result.getErrorMessage()+ "\r\n" + result.getStackTrace());
				}
			} catch (Exception e) {
				PosUtils.logError(e);
				onlineReportProviderID = -1;
			}
		}
		return onlineReportProviderID;
	}
	
	public String executeAndReturnReport(String onlineReportName, String reportCriteria) throws Exception{
		if(getOnlineReportProviderInstance()>0 && !storeparams.misMatchVersion){
			reportCriteria=reportCriteria.replace("\u0003", "#{CHR3};");
			JcpRequestResult result = JcpApi.InvokeMethod("{CB6D6C10-5013-4E46-B8C3-2E7A58763C79}", onlineReportProviderID, "ExecuteReport", new Object[] {onlineReportName,reportCriteria});
			if(result.getSuccess()){
				String report = processResult(result);
				return report == null ? null : report.replace("#{CHR3};", "\u0003");
			}
			else{
				throw new Exception(result.getErrorMessage());
			}
		}
		return null;
	}
	
	private String processResult(JcpRequestResult result){
		try{
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = builder.build(new StringReader(result.getRequestResultAsXmlString()));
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
						DlgMessage.showMessage(null, returnXml.getAttribute("desc").getValue(), StoreParams.res.getString("Error"), -1, 0);
					}
				}
				return null;
			}
			else{
				return returnXml.getText();
			}
		}catch (Exception e) {
			PosUtils.logError(e);
			return null;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if(this.onlineReportProviderID>0){
			JcpApi.ReleaseObject("{CB6D6C10-5013-4E46-B8C3-2E7A58763C79}", onlineReportProviderID);
			this.onlineReportProviderID=-1;
		}
	}
	
}
