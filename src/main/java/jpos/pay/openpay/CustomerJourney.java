/*
 * Describes where an Openpay order starts, for JSON made with Gson under the names given in
 * @SerializedName. Online is passed in, but the constructor always builds a new PosApp part from
 * the sales rep name and customer id. OpenpayTran builds it with the origin "PosApp" and a null
 * Online part.
 */
package jpos.pay.openpay;

import com.google.gson.annotations.SerializedName;

public class CustomerJourney 
{
	@SerializedName("origin")
	public String Origin;
    @SerializedName("online") public Online Online;
    @SerializedName("posApp")
    public PosApp PosApp;
    
    public CustomerJourney(String Origin, Online Online, String SalesRepName, String CustomerId)
    {
		this.Origin = Origin;
        this.Online = Online;
        this.PosApp = new PosApp(SalesRepName, CustomerId);
    }
    
    public class PosApp
    {
    	@SerializedName("employeeCode")
    	public String EmployeeCode;
    	
    	@SerializedName("customerId")
    	public String CustomerId;
    	
    	public PosApp(String SalesRepName, String CustomerId)
        {
    		// The sales rep name is what goes out as the employee code.
    		this.EmployeeCode = SalesRepName;
            this.CustomerId = CustomerId;
        }
    }
    
    public class Online
    {
    	public String CallbackUrl;
        public String CancelUrl;
        public String FailUrl;
        public String PlanCreationType;
        
        public Online(String CallbackUrl, String CancelUrl, String FailUrl, String PlanCreationType)
        {
			this.CallbackUrl = CallbackUrl;
            this.CancelUrl = CancelUrl;
            this.FailUrl = FailUrl;
            this.PlanCreationType = PlanCreationType;
        }
    }
}
