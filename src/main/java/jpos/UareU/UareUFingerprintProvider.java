/*
 * Wraps a remote fingerprint provider object reached through JcpApi. The object is created lazily
 * and held by the integer handle that JcpApi returns. Each new listener starts the scanner and is
 * kept only if the start succeeds, and removing the last listener stops the scanner. Every remote
 * reply goes through processResult, and the name of its root element decides the outcome.
 * doOnFingerPrintScanned passes a scanned key to every listener, and dispose releases the remote
 * object.
 */
package jpos.UareU;

import JCP.JcpApi;
import JCP.JcpObject;
import JCP.JcpRequestResult;

import java.io.StringReader;
import java.util.Vector;

import jpos.PosUtils;
import jpos.StoreParams;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public final class UareUFingerprintProvider extends JcpObject {
    // Results of a fingerprint enrollment.
    public enum EnrollmentResult {
        /**
         * getValue exposes these numbers as each result's numeric code.
         */
        ENROLLED(1),
        CANCELLED(2),
        DUPLICATE(3),
        ERROR(4);

        private final int value;

        private EnrollmentResult(int value) {
                this.value = value;
        }

        public int getValue() {
                return value;
        }
    }

    /**
     * Identifies the remote class in every JcpApi call: it goes with the class name to
     * CreateObject, and with the handle to InvokeMethod and ReleaseObject.
     */
    private static final String UareUCOMWrapperGuid = "{CB6D6C10-5013-4E46-B8C3-2E7A58763C79}";

    private static final String UareUCOMWrapperClassName = "Bass.Ap21.Pos.PosPlatformExchange.FingerprintProvider";

    /**
     * -1 means no remote object exists; callers treat only positive handles as usable.
     */
    private int fingerprintProviderID = -1;

    private StoreParams storeParams;

    /**
     * Listeners in registration order; registerFingerprintListener keeps out duplicates.
     */
    private Vector<IUareUFingerprintListener> listeners = new Vector<>();

    public UareUFingerprintProvider(StoreParams storeparams){
        this.storeParams=storeparams;
    }

    public StoreParams getStoreParams(){
        return storeParams;
    }


    /**
     * A listener that is already registered returns true without a new scanner start. Otherwise
     * the listener is added only after startFingerprintScanner reports OK; a false result or any
     * exception, which is logged, returns false and leaves it out.
     */
    public boolean registerFingerprintListener(IUareUFingerprintListener listener){

        if(listeners.indexOf(listener) > -1){
            return true;
        }

        try {

            if(!startFingerprintScanner()){
                return false;
            }

            listeners.add(listener);
        }catch(Exception ex){
            PosUtils.logError(ex);
            return false;
        }
        return true;

    }


    /**
     * Unknown listeners are ignored. When the last one is removed the scanner is stopped, and a
     * failure there is logged but the listener stays removed.
     */
    public void unregisterFingerprintListener(IUareUFingerprintListener listener){

        int index = listeners.indexOf(listener);

        if(index == -1){
            return;
        }

        listeners.removeElementAt(index);

        if(listeners.size() == 0){
            try {
                stopFingerprintScanner();
            } catch(Exception ex){
                PosUtils.logError(ex);
            }

        }
    }


    /*
        Will create an instance if one doesnt already exist, otherwise will return existing instance.
     */
    private int getFingerprintProviderInstance(){

        // Creates the object only while the handle is -1. A failed creation is logged and leaves
        // -1, so the next call tries again.
        if(fingerprintProviderID == -1) {

            try {

                JcpRequestResult result = JcpApi.CreateObject(UareUCOMWrapperGuid, UareUCOMWrapperClassName, new Object[]{});

                if (!result.getSuccess()) {
                    throw new Exception(result.getCustomMessage() + "\r\n" + result.getErrorMessage() + "\r\n" + result.getStackTrace());
                }

                fingerprintProviderID = result.getRequestResultAsInt();

            } catch (Exception e) {
                PosUtils.logError(e);
                fingerprintProviderID = -1;
            }


        }

        return fingerprintProviderID;
    }


    /**
     * Returns ERROR if no handle can be obtained, and throws if the call itself fails. An OK root
     * gives ENROLLED and a DUPLICATE root gives DUPLICATE. Any other root, an unreadable reply or
     * an Error reply gives CANCELLED.
     */
    public EnrollmentResult performEnrollment(String key) throws Exception {

        if(getFingerprintProviderInstance() > 0) {

            JcpRequestResult result = JcpApi.InvokeMethod(
                UareUCOMWrapperGuid,
                fingerprintProviderID,
                "PerformEnrollment",
                new Object[]{key}
            );

            if (result.getSuccess()) {

                Element element = processResult(result);

                if (element != null) {
                    if (element.getName().equalsIgnoreCase("OK")) {
                        return EnrollmentResult.ENROLLED;
                    } else if (element.getName().equalsIgnoreCase("DUPLICATE")) {
                        return EnrollmentResult.DUPLICATE;
                    }
                }

                return EnrollmentResult.CANCELLED;

            } else {
                throw new Exception(result.getErrorMessage());
            }
        }


        return EnrollmentResult.ERROR;
    }

    /**
     * Returns the root element of the reply, or null after logging when parsing fails or the root
     * is Error. For Error, the logged message carries the type, message and stack_trace attributes
     * of Exceptions/Exception.
     */
    private Element processResult(JcpRequestResult result) {


        try{

            String resultString = result.getRequestResultAsXmlString();

            // create jdom parser
            SAXBuilder builder = new SAXBuilder();
            // reject DOCTYPE declarations to keep external entities out
            builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // parse return xml
            Document doc = builder.build(new StringReader(resultString));
            Element returnXml = doc.getRootElement();

            if (returnXml.getName().equalsIgnoreCase("Error")) {

                returnXml = returnXml.getChild("Exceptions").getChild("Exception");

                throw new Exception(String.format("Unexpected exception returned, %s: %s\n%s",
                        returnXml.getAttribute("type").getValue(),
                        returnXml.getAttribute("message").getValue(),
                        returnXml.getAttribute("stack_trace").getValue()));
            }

            return returnXml;

        }catch(Exception ex){
            PosUtils.logError(ex);
        }

        return null;
    }


    /**
     * Passes the key to each listener in registration order; if a listener throws, the rest are
     * not called.
     */
    public void doOnFingerPrintScanned(String key){

        for(int i=0; i < listeners.size(); i++){
            listeners.get(i).onFingerPrintScanned(key);
        }

    }


    /**
     * Releases the remote object at garbage collection if dispose has not already done so.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }


    /**
     * Resets the handle to -1 after release, so calling it again does nothing and the next remote
     * call creates a fresh object.
     */
    public void dispose(){

        if(fingerprintProviderID > 0){
            JcpApi.ReleaseObject(UareUCOMWrapperGuid,fingerprintProviderID);
            fingerprintProviderID = -1;
        }
    }

    /******************************************************************************************************************
     * 										COM Wrapper Methods (called over JCP)
     ******************************************************************************************************************/

    private boolean startFingerprintScanner() throws Exception {

        // True only for an OK reply. A NO_SCANNER reply, an unreadable or Error reply, or a
        // missing handle gives false, and a failed call throws.
        if(getFingerprintProviderInstance() > 0) {

            JcpRequestResult result = JcpApi.InvokeMethod(
                UareUCOMWrapperGuid,
                fingerprintProviderID,
                "StartFingerprintScanner",
                new Object[]{ /* no parameters needed */ }
            );

            if (result.getSuccess()) {

                Element element = processResult(result);

                if (element == null) {
                    return false;
                }

                if(element.getName().equalsIgnoreCase("NO_SCANNER")){
                    return false;
                }

                return element.getName().equalsIgnoreCase("OK");

            } else {
                throw new Exception(result.getErrorMessage());
            }
        }

        return false;


    }

    /**
     * Handles the reply like startFingerprintScanner: true only for OK, false with no handle, and
     * a failed call throws.
     */
    public boolean stopFingerprintScanner() throws Exception {

        if(getFingerprintProviderInstance() > 0) {

            JcpRequestResult result = JcpApi.InvokeMethod(
                UareUCOMWrapperGuid, 
                fingerprintProviderID, 
                "StopFingerprintScanner", 
                new Object[] { /* no parameters needed */ }
            );

            if (result.getSuccess()) {

                Element element = processResult(result);

                if (element == null) {
                    return false;
                }

                return element.getName().equalsIgnoreCase("OK");

            } else {
                throw new Exception(result.getErrorMessage());
            }
        }

        return false;


    }

}
