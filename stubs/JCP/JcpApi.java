// Stand-in for JCP.JcpApi (not available here): the maker's bridge that creates .NET objects (by assembly GUID and
// class name) and calls their methods from Java. No .NET runtime is here, so every request returns an unsuccessful
// result saying so, and the callers carry on offline as they already do when a request fails.
package JCP;

public class JcpApi {

    public static final String NOT_AVAILABLE = "JCP not available";

    private static JcpRequestResult notAvailable(String request) {
        return new JcpRequestResult(false, null, request, NOT_AVAILABLE, "");
    }

    public static JcpRequestResult CreateObject(String assemblyGuid, String className, Object[] args) {
        return notAvailable("CreateObject " + className);
    }

    public static JcpRequestResult InvokeMethod(String assemblyGuid, int objectId, String methodName, Object[] args) {
        return notAvailable("InvokeMethod " + methodName + " on object " + objectId);
    }

    public static JcpRequestResult InvokeStaticMethod(String assemblyGuid, String className, String methodName, Object[] args) {
        return notAvailable("InvokeStaticMethod " + className + "." + methodName);
    }

    // Nothing was created, so there is nothing to release.
    public static void ReleaseObject(String assemblyGuid, int objectId) {
    }
}
