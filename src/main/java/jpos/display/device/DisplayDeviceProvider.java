package jpos.display.device;

import JCP.JcpApi;
import JCP.JcpObject;
import JCP.JcpRequestResult;

import java.io.StringReader;

import jpos.ErrorHandler;
import jpos.PosUtils;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class DisplayDeviceProvider extends JcpObject {

	/**
	 * -1 means no instance yet, so each call retries creation until one succeeds.
	 */
	private int externalDisplayProviderID = -1;
	private String deviceName;


	/**
	 * Constructs a new Display Device Provider for the named device.
	 * 
	 * @param deviceName
	 *            The name of the display device.
	 */
	public DisplayDeviceProvider(final String deviceName) {
		this.deviceName = deviceName;
	}

	/**
	 * Returns the id of the dynamic library's display provider instance,
	 * creating the instance if it does not exist yet.
	 */
	private int getPosSaleDisplayProviderInstance() {
		// Callers treat only positive ids as a live instance.
		if (externalDisplayProviderID == -1) {
			try {
				JcpRequestResult result = JcpApi.CreateObject("{CB6D6C10-5013-4E46-B8C3-2E7A58763C79}", "Bass.Ap21.Pos.PosPlatformExchange.ExternalDisplayProvider", new Object[] { this.deviceName });
				if (result.getSuccess()) {
					externalDisplayProviderID = result.getRequestResultAsInt();
				} else {
					ErrorHandler.logMessage(result.getCustomMessage() + "\r\n" + result.getErrorMessage());
				}
			} catch (Exception exc) {
				PosUtils.logError(exc);
				// Reset so a failed creation is retried on the next request.
				externalDisplayProviderID = -1;
			}
		}
	
		return externalDisplayProviderID;
	}

	

	/**
	 * Method DisplayMessage displays the given message to the customer's display.
	 * 
	 * @param message
	 *            The message to display
	 * @param scroll
	 *            True if the text should scroll.
	 * @return boolean True if the message displayed successfully, false if
	 *         there is no provider instance.
	 * @throws Exception
	 *             If the provider did not confirm the message.
	 */
	public boolean displayMessage(String message, boolean scroll) throws Exception {
		// Returns false only when no instance exists; any reply other than an OK root element
		// throws instead.
		if (getPosSaleDisplayProviderInstance() > 0) {
			JcpRequestResult result = JcpApi.InvokeMethod("{CB6D6C10-5013-4E46-B8C3-2E7A58763C79}", externalDisplayProviderID, "DisplayMessage", new Object[] { message, scroll });
			if (result.getSuccess()) {
				Element element = processResult(result);
				if (element != null && element.getName().equalsIgnoreCase("OK")) {
					return true;
				}
			}
	
			throw new Exception(result.getErrorMessage());
		}
	
		return false;
	}
	
	/**
	 * Method getDeviceCaps reads the capabilities of the display device.
	 * 
	 * @return DisplayDeviceCaps The Device Caps for this device type.
	 * @throws Exception
	 */
	public DisplayDeviceCaps getDeviceCaps() throws Exception {
		if (getPosSaleDisplayProviderInstance() > 0) {
			JcpRequestResult result = JcpApi.InvokeMethod("{CB6D6C10-5013-4E46-B8C3-2E7A58763C79}", externalDisplayProviderID, "GetDisplayDeviceCaps", new Object[] {});
			if (result.getSuccess()) {
				Element element = processResult(result);
				// A missing attribute or a non-integer value throws, and the caller receives that
				// exception.
				if (element != null && element.getName().equalsIgnoreCase("Result")) {
					//Get the Device Caps Count from the XML String.
					DisplayDeviceCaps dc = new DisplayDeviceCaps();
					dc.characterCount = new Integer(element.getAttribute("character_count").getValue());
					dc.lineCount = new Integer(element.getAttribute("line_count").getValue());
					return dc;
				}
			}
			
			throw new Exception(result.getErrorMessage());
		}
	
		throw new Exception("No display device provider for " + this.deviceName);
	}


	/**
	 * Method processResult handles deserializing the result from a JcpRequest
	 * operation. Any error encountered is logged and null is returned.
	 * 
	 * @param result
	 *            The result from the J.C.P. instance's request operation.
	 */
	private Element processResult(JcpRequestResult result) {
		try {
			String resultString = result.getRequestResultAsXmlString();
			SAXBuilder builder = new SAXBuilder();
			// External entities are disabled so the reply XML cannot pull in outside content while
			// it is being parsed.
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = builder.build(new StringReader(resultString));
			Element returnXml = doc.getRootElement();
			if (returnXml.getName().equalsIgnoreCase("Error")) {
				// An exception thrown here is caught below, logged, and turned into a null return.
				// InstanceNotFoundException returns normally, so its Error root goes back to the
				// caller and never matches OK or Result.
				HandleException(returnXml);
			}
	
			return returnXml;
		} catch (Exception ex) {
			PosUtils.logError(ex);
		}
	
		return null;
	}


	/**
	 * Method HandleException handles parsing the xml Error element into an
	 * exception object and throwing it.
	 * 
	 * @param returnXml
	 *            The xml from the result of a JCP operation.
	 * @exception Exception
	 *                Thrown If the returnXml contains an unexpected exception
	 */
	private void HandleException(Element returnXml) throws Exception {
		// Expects Error/Exceptions/Exception, with type, message and stack_trace attributes.
		returnXml = returnXml.getChild("Exceptions").getChild("Exception");
		if (returnXml.getAttribute("type").getValue().equalsIgnoreCase("InstanceNotFoundException")) {
			//The create call must not have succeeded so we don't have an instance id.
			ErrorHandler.logMessage(returnXml.getAttribute("message").getValue());
			return;
		}
		
		throw new Exception(String.format("Unexpected exception returned, %s: %s\n%s", returnXml.getAttribute("type").getValue(), returnXml.getAttribute("message").getValue(),
				returnXml.getAttribute("stack_trace").getValue()));
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Releases the instance only if one was created.
		if (externalDisplayProviderID > 0) {
			JcpApi.ReleaseObject("{CB6D6C10-5013-4E46-B8C3-2E7A58763C79}", externalDisplayProviderID);
			externalDisplayProviderID = -1;
		}
	}


}
