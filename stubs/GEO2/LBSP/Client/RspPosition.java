// Stand-in for the GEO2 LBSP client's position answer (not served): 0,0 when there is no answer.
package GEO2.LBSP.Client;

public class RspPosition
{
	public double x;
	public double y;
}
