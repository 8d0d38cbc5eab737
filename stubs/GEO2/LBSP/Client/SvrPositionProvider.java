// Stand-in for the GEO2 LBSP client's SvrPositionProvider (not served): POSTs the coordinate type
// ordinal (one byte) and the scans' PDI_SCANINFO.packet() bytes to the positioning server, which
// answers {"code":"0","x":..,"y":..} or {"code":"1"}.
package GEO2.LBSP.Client;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class SvrPositionProvider
{
	public enum COORDTYPE { emMiddleTM }

	private final String mServer;
	private COORDTYPE mCoordType = COORDTYPE.emMiddleTM;
	private final ArrayList<PDI_SCANINFO> mScans = new ArrayList<PDI_SCANINFO>();

	public SvrPositionProvider(String server)
	{
		mServer = server;
	}

	public void setCoordType(COORDTYPE coordType)
	{
		mCoordType = coordType;
	}

	public void addWifiScanInfo(ArrayList<PDI_SCANINFO> scans)
	{
		mScans.addAll(scans);
	}

	// The request runs on a worker thread that is joined; the caller gets the answer on return.
	public RspPosition requestPos()
	{
		final RspPosition pos = new RspPosition();
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					body.write(mCoordType.ordinal());
					for (int i = 0; i < mScans.size(); i++)
						body.write(mScans.get(i).packet());

					conn = (HttpURLConnection) new URL(mServer).openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/octet-stream");
					OutputStream out = conn.getOutputStream();
					out.write(body.toByteArray());
					out.close();

					ByteArrayOutputStream answer = new ByteArrayOutputStream();
					InputStream in = conn.getInputStream();
					byte[] buf = new byte[1024];
					int n;
					while ((n = in.read(buf)) > 0)
						answer.write(buf, 0, n);
					in.close();

					JSONObject json = new JSONObject(answer.toString("UTF-8"));
					if ("0".equals(json.optString("code"))) {
						double x = json.getDouble("x");
						double y = json.getDouble("y");
						pos.x = x;
						pos.y = y;
					}
				} catch (Exception e) {
					pos.x = 0;
					pos.y = 0;
				} finally {
					if (conn != null)
						conn.disconnect();
				}
			}
		});
		worker.start();
		try {
			worker.join();
		} catch (InterruptedException e) {
			pos.x = 0;
			pos.y = 0;
		}
		return pos;
	}
}
