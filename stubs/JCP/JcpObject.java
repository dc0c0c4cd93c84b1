// Stand-in for JCP.JcpObject (not available here): the base of Java classes that own objects created over the
// JCP .NET bridge; subclasses release their objects in finalize(). Holds nothing itself.
package JCP;

public class JcpObject {

    public JcpObject() {
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}
