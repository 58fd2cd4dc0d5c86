package central;

/*
 * Stands in for the routing service that MainActivity.GetRoutePointsAsync reads: GET
 * /route?start=59.33,18.06&end=59.40,17.95 answers {"status":200,"status_text":"OK",
 * "route_geometry":[[lat,lon],...]}: a straight line of points from the start to the destination,
 * one about every 100 m. Its token service: POST /route/token (?userid=...&deviceid=...) answers a
 * plain-text token made from the userid.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zentaBex.Samcom.SICJsonProtocol.Objects.Address;

public class RoutingService implements HttpHandler
{
	private static final Pattern PAIR = Pattern.compile("(-?\\d+(?:\\.\\d+)?),(-?\\d+(?:\\.\\d+)?)");

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		if (exchange.getRequestURI().getPath().equals("/route/token"))
		{
			String q = exchange.getRequestURI().getQuery();
			answer(exchange, "text/plain", "R" + (q == null ? "" : q.replaceAll(".*userid=([^&]*).*", "$1")));
			return;
		}
		answer(exchange, "application/json", route(exchange.getRequestURI().getQuery()));
	}

	private static void answer(HttpExchange exchange, String type, String text) throws IOException
	{
		byte[] out = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(200, out.length);
		try (OutputStream os = exchange.getResponseBody())
		{
			os.write(out);
		}
	}

	/**
	 * The answer for one request's query: its start and end "lat,lon" pairs.
	 */
	static String route(String query)
	{
		Matcher m = PAIR.matcher(query);
		double[] c = new double[4];
		for (int i = 0; i < 4; i += 2)
		{
			m.find();
			c[i] = Double.parseDouble(m.group(1));
			c[i + 1] = Double.parseDouble(m.group(2));
		}
		int n = Math.max(1, Math.min(200, (int)(DispatchCentral.km(new Address(0, null, c[0], c[1]), new Address(0, null, c[2], c[3])) * 10)));
		StringBuilder sb = new StringBuilder("{\"status\":200,\"status_text\":\"OK\",\"route_geometry\":[");
		for (int i = 0; i <= n; i++)
		{
			// Double.toString always writes a decimal point, so the app reads every value as a Double
			sb.append(i > 0 ? "," : "").append("[").append(Double.toString(c[0] + (c[2] - c[0]) * i / n))
					.append(",").append(Double.toString(c[1] + (c[3] - c[1]) * i / n)).append("]");
		}
		return sb.append("]}").toString();
	}
}
