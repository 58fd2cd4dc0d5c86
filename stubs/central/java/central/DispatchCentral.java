package central;

/*
 * Stands in for the dispatch central's server: the server that commands the vehicles. The app POSTs
 * every packet to it as ProtocolContainer JSON; it answers from what it holds (registered devices,
 * offered centrals, cars, drivers, pushed jobs) and keeps a message queue per car that the app drains
 * with GetMessages. A dispatcher pushes packets to a car with push(...). GET /route... is the routing
 * service.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.deser.ValueInstantiator;
import org.codehaus.jackson.map.module.SimpleModule;
import org.codehaus.jackson.Version;
import org.joda.time.DateTime;

import zentaBex.Samcom.SICJsonProtocol.CustomDateDeserializer;
import zentaBex.Samcom.SICJsonProtocol.CustomDateSerializer;
import zentaBex.Samcom.SICJsonProtocol.DataPacket;
import zentaBex.Samcom.SICJsonProtocol.Fault;
import zentaBex.Samcom.SICJsonProtocol.ProtocolContainer;
import zentaBex.Samcom.SICJsonProtocol.SIPException;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.Ack;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.*;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.PASS.LoginDriver;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.PASS.LoginDriverReply;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001.GetJobs;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001.GetJobsReply;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001.ReportFree;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001.ReportFreeReply;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001.ShortenJob;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.FromVehicle.SAM3001.ShortenJobReply;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.ToVehicle.JobCancel;
import zentaBex.Samcom.SICJsonProtocol.DataPackets.ToVehicle.JobPush;
import zentaBex.Samcom.SICJsonProtocol.Objects.Address;
import zentaBex.Samcom.SICJsonProtocol.Objects.Central;
import zentaBex.Samcom.SICJsonProtocol.Objects.Job;
import zentaBex.Samcom.SICJsonProtocol.Objects.Pause;

public class DispatchCentral
{
	// What PreLoginRequestReply tells a registered device
	public String systemType = "SAM3001";
	public String protocolType = "SAM3001";
	public int sendGpsInterval = 60;
	public int pollInterval = 30;
	public ArrayList<String> settings = new ArrayList<String>();
	// A PreLoginRequest with a lower VersionCode gets the "Fel version" fault
	public int minVersionCode = 0;

	private final HttpServer server;
	private final ObjectMapper json = new ObjectMapper();
	private final HashMap<String, Integer> devices = new HashMap<String, Integer>();
	private final ArrayList<Central> centrals = new ArrayList<Central>();
	private final HashMap<String, String> cars = new HashMap<String, String>();
	private final HashMap<String, String> drivers = new HashMap<String, String>();
	private final HashMap<String, String> tokens = new HashMap<String, String>();
	private final HashMap<String, String> hardwareCars = new HashMap<String, String>();
	private final HashMap<String, ArrayList<ProtocolContainer>> queues = new HashMap<String, ArrayList<ProtocolContainer>>();
	private final HashMap<Long, Job> jobs = new HashMap<Long, Job>();
	private final HashMap<Long, String> jobCars = new HashMap<Long, String>();
	private final ArrayList<ProtocolContainer> received = new ArrayList<ProtocolContainer>();
	private long messageIds = 0;
	private long pauseIds = 0;

	/**
	 * Listens on 127.0.0.1:port (0 takes a free port) until stop().
	 */
	public DispatchCentral(int port) throws IOException
	{
		// The app's packets that only have argument constructors are read through the first one, with
		// zero arguments; Jackson then fills the fields. Dates go out as "\/Date(<ms><offset>)\/".
		SimpleModule module = new SimpleModule("central", new Version(1, 0, 0, null));
		for (JsonSubTypes.Type t : DataPacket.class.getAnnotation(JsonSubTypes.class).value())
		{
			try
			{
				t.value().getConstructor();
			}
			catch (NoSuchMethodException e)
			{
				module.addValueInstantiator(t.value(), new AnyConstructor(t.value().getConstructors()[0]));
			}
		}
		module.addSerializer(Date.class, new CustomDateSerializer());
		module.addDeserializer(Date.class, new CustomDateDeserializer());
		json.registerModule(module);
		json.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/route", new RoutingService());
		server.createContext("/", exchange -> answer(exchange));
		server.start();
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	/**
	 * The address to put in the app's server-URL setting.
	 */
	public String url()
	{
		return "http://127.0.0.1:" + port() + "/sic";
	}

	public void stop()
	{
		server.stop(0);
	}

	/**
	 * Registers a device's hardware id (null too) and returns its DeviceId.
	 */
	public synchronized int addDevice(String hardwareId)
	{
		if (!devices.containsKey(hardwareId))
			devices.put(hardwareId, devices.size() + 1);
		return devices.get(hardwareId);
	}

	/**
	 * Offers a central to devices that are not registered yet.
	 */
	public synchronized void addCentral(int id, String name)
	{
		Central c = new Central();
		c.Id = id;
		c.Name = name;
		centrals.add(c);
	}

	public synchronized void addCar(int carId, String password)
	{
		cars.put(String.valueOf(carId), password);
	}

	public synchronized void addDriver(int driverId, String password)
	{
		drivers.put(String.valueOf(driverId), password);
	}

	/**
	 * Queues a packet for the car's next GetMessages and returns its MessageId. A JobPush puts the job
	 * in the central's list (to follow its state), a JobCancel marks it Avbokad.
	 */
	public synchronized long push(int carId, DataPacket p)
	{
		if (p instanceof JobPush)
		{
			Job j = ((JobPush)p).Job;
			jobs.put(j.JobId, j);
			jobCars.put(j.JobId, String.valueOf(carId));
		}
		else if (p instanceof JobCancel && jobs.containsKey(((JobCancel)p).JobId))
			jobs.get(((JobCancel)p).JobId).JobState = Job.JobStates.Avbokad;
		return queue(String.valueOf(carId), p, 0);
	}

	/**
	 * Every packet received of class c, oldest first.
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T extends DataPacket> List<T> received(Class<T> c)
	{
		ArrayList<T> ret = new ArrayList<T>();
		for (ProtocolContainer pc : received)
		{
			if (pc.SubPacket != null && pc.SubPacket.getClass() == c)
				ret.add((T)pc.SubPacket);
		}
		return ret;
	}

	/**
	 * A job the central has pushed, with the state the car has reported for it.
	 */
	public synchronized Job job(long jobId)
	{
		return jobs.get(jobId);
	}

	private long queue(String car, DataPacket p, long replyTo)
	{
		ProtocolContainer pc = new ProtocolContainer(p);
		pc.MessageId = ++messageIds;
		pc.ReplyToMessageId = replyTo;
		if (!queues.containsKey(car))
			queues.put(car, new ArrayList<ProtocolContainer>());
		queues.get(car).add(pc);
		return pc.MessageId;
	}

	private void answer(HttpExchange exchange) throws IOException
	{
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		ProtocolContainer reply;
		try
		{
			ProtocolContainer pc = json.readValue(body, ProtocolContainer.class);
			synchronized (this)
			{
				received.add(pc);
				reply = new ProtocolContainer(handle(pc, car(pc)));
				reply.MessageId = ++messageIds;
				reply.ReplyToMessageId = pc.MessageId;
			}
		}
		catch (Exception e)
		{
			reply = new ProtocolContainer();
			reply.Exceptions.add(new SIPException("Felaktigt paket", e.toString()));
		}
		byte[] out = json.writeValueAsString(reply).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, out.length);
		try (OutputStream os = exchange.getResponseBody())
		{
			os.write(out);
		}
	}

	// The car a packet comes from: the container's Username, else the car its AuthToken was given to,
	// else (GetMessages) the car last logged in from its hardware id
	private String car(ProtocolContainer pc)
	{
		if (pc.Username != null && cars.containsKey(pc.Username))
			return pc.Username;
		if (pc.AuthToken != null && tokens.containsKey(pc.AuthToken))
			return tokens.get(pc.AuthToken);
		if (pc.SubPacket instanceof GetMessages && hardwareCars.containsKey(((GetMessages)pc.SubPacket).HardwareId))
			return hardwareCars.get(((GetMessages)pc.SubPacket).HardwareId);
		return pc.Username;
	}

	/**
	 * The direct answer to one packet. Replies that the app takes from GetMessages (LoginReply,
	 * JobStartReply, JobNoShowReply, RequestPauseReply, GetPriceReply) are queued for the car and the
	 * POST itself gets an Ack.
	 */
	private DataPacket handle(ProtocolContainer pc, String car)
	{
		DataPacket p = pc.SubPacket;
		Ack ack = new Ack(pc.MessageId);
		if (p instanceof PreLoginRequest)
		{
			PreLoginRequest plr = (PreLoginRequest)p;
			PreLoginRequestReply r = new PreLoginRequestReply();
			if (plr.VersionCode < minVersionCode)
				r.Faults.add(new Fault("Fel version", "Version " + plr.VersionCode + " stöds inte, minst " + minVersionCode + " krävs"));
			r.DeviceId = devices.containsKey(plr.HardwareId) ? devices.get(plr.HardwareId) : 0;
			if (r.DeviceId == 0 && centrals.size() > 0)
				r.AvailableCentrals = new ArrayList<Central>(centrals);
			r.SystemType = systemType;
			r.ProtocolType = protocolType;
			r.SendGpsInterval = sendGpsInterval;
			r.PollInterval = pollInterval;
			r.Settings = settings;
			return r;
		}
		if (p instanceof RegisterDevice)
		{
			RegisterDevice rd = (RegisterDevice)p;
			RegisterDeviceReply r = new RegisterDeviceReply();
			for (Central c : centrals)
			{
				if (c.Id == rd.Central)
					r.DeviceId = addDevice(rd.HardwareId);
			}
			if (r.DeviceId == 0)
				r.Faults.add(new Fault("Okänd central", "Centralen " + rd.Central + " finns inte"));
			return r;
		}
		if (p instanceof Login)
		{
			Login l = (Login)p;
			LoginReply r = new LoginReply();
			hardwareCars.put(l.HardwareId, l.Username);
			if (!cars.containsKey(l.Username))
				r.Faults.add(new Fault("Okänt fordon", "Fordon " + l.Username + " finns inte i centralen"));
			else if (!cars.get(l.Username).equals(l.Password))
				r.Faults.add(new Fault("Fel lösenord", "Fel lösenord för fordon " + l.Username));
			else
			{
				r.AuthToken = "T" + l.Username + "-" + (++messageIds);
				tokens.put(r.AuthToken, l.Username);
			}
			queue(l.Username, r, pc.MessageId);
			return ack;
		}
		if (p instanceof LoginDriver)
		{
			LoginDriver ld = (LoginDriver)p;
			LoginDriverReply r = new LoginDriverReply();
			if (!drivers.containsKey(ld.DriverId))
				r.Faults.add(new Fault("Okänd förare", "Förare " + ld.DriverId + " finns inte i centralen"));
			else if (!drivers.get(ld.DriverId).equals(ld.Password))
				r.Faults.add(new Fault("Fel lösenord", "Fel lösenord för förare " + ld.DriverId));
			return r;
		}
		if (p instanceof GetMessages)
		{
			ArrayList<ProtocolContainer> q = queues.remove(car);
			return new GetMessagesReply(q == null ? new ArrayList<ProtocolContainer>() : q);
		}
		if (p instanceof JobStart)
		{
			JobStart js = (JobStart)p;
			Job j = jobs.get(js.JobId);
			JobStartReply r = new JobStartReply(js.JobId, null);
			if (j == null)
				r.Faults.add(new Fault("Okänt uppdrag", "Uppdrag " + js.JobId + " finns inte"));
			else if (js.StartCode == 999999 || js.StartCode == j.StartCode || (js.StartCode == 0 && !j.RequiresIdVerification))
			{
				j.JobState = Job.JobStates.Påbörjad;
				j.StartCodeUsed = js.StartCode;
			}
			else
				r.Faults.add(new Fault("Fel startkod", "Startkoden " + js.StartCode + " stämmer inte"));
			queue(car, r, pc.MessageId);
			return ack;
		}
		if (p instanceof JobNoShow)
		{
			JobNoShow jns = (JobNoShow)p;
			Job j = jobs.get(jns.JobId);
			JobNoShowReply r = new JobNoShowReply();
			r.JobId = jns.JobId;
			if (j == null)
			{
				r.Message = "Uppdrag " + jns.JobId + " finns inte";
				r.Faults.add(new Fault("Okänt uppdrag", r.Message));
			}
			else if (j.JobState != Job.JobStates.Planerad && j.JobState != Job.JobStates.OPlanerad)
			{
				// Only a job not yet started can be a no-show
				r.Message = "Uppdrag " + jns.JobId + " har status " + j.JobState;
				r.Faults.add(new Fault("Kan inte bommas", r.Message));
			}
			else
				j.JobState = Job.JobStates.Bom;
			queue(car, r, pc.MessageId);
			return ack;
		}
		if (p instanceof JobFinish)
		{
			Job j = jobs.get(((JobFinish)p).JobId);
			if (j != null)
				j.JobState = Job.JobStates.Avslutad;
			return new JobFinishReply();
		}
		if (p instanceof RequestPause)
		{
			RequestPause rp = (RequestPause)p;
			RequestPauseReply r = new RequestPauseReply();
			if (systemType.equals("SAM3001") && rp.Area <= 0)
				r.Faults.add(new Fault("Område saknas", "Ange område för pausen"));
			else
			{
				r.Pause = new Pause();
				r.Pause.Id = ++pauseIds;
				r.Pause.From = rp.From;
				r.Pause.To = rp.To;
			}
			queue(car, r, pc.MessageId);
			return ack;
		}
		if (p instanceof GetPrice)
		{
			queue(car, price(car, ((GetPrice)p).Time), pc.MessageId);
			return ack;
		}
		if (p instanceof ReportDelay)
			return new ReportDelayReply();
		if (p instanceof ReportFree)
			return new ReportFreeReply();
		if (p instanceof ShortenJob)
			return new ShortenJobReply();
		if (p instanceof GetJobs)
		{
			// The car's open jobs picked up in the asked row's time are sent again: rows 0-3 are this
			// clock hour and the next three, row 4 is tomorrow; other rows (the line buttons) name none
			int row = ((GetJobs)p).Hour;
			DateTime from = row == 4 ? DateTime.now().plusDays(1).withTimeAtStartOfDay() : DateTime.now().plusHours(row).hourOfDay().roundFloorCopy();
			DateTime to = row == 4 ? from.plusDays(1) : from.plusHours(1);
			for (Job j : openJobs(car))
			{
				if (row <= 4 && j.TimePickupNegotiated != null && !from.isAfter(j.TimePickupNegotiated.getTime()) && to.isAfter(j.TimePickupNegotiated.getTime()))
					queue(car, jobPush(j), pc.MessageId);
			}
			return new GetJobsReply();
		}
		if (p instanceof SyncJobList)
		{
			// Open jobs the car lacks are sent again, jobs it holds that were cancelled are cancelled
			ArrayList<Integer> held = ((SyncJobList)p).JobList;
			for (Job j : openJobs(car))
			{
				if (held == null || !held.contains((int)j.JobId))
					queue(car, jobPush(j), pc.MessageId);
			}
			if (held != null)
			{
				for (Integer id : held)
				{
					Job j = jobs.get((long)id);
					if (j != null && j.JobState == Job.JobStates.Avbokad)
					{
						JobCancel jc = new JobCancel();
						jc.JobId = id;
						queue(car, jc, pc.MessageId);
					}
				}
			}
			return ack;
		}
		if (p instanceof RegisterGCMData)
			return new RegisterGCMDataReply();
		if (p instanceof Logout)
			tokens.values().remove(car);
		// JobConfirmed, JobCancelConfirmed, SendGpsLocation, FreeText, PassFreeText, SendCustomCode,
		// GetRouteJobs, Screendump, ExceptionReport, SendAppData, PreferenceSummary, Ack, Logout: noted
		return ack;
	}

	private ArrayList<Job> openJobs(String car)
	{
		ArrayList<Job> ret = new ArrayList<Job>();
		for (Job j : jobs.values())
		{
			if (car != null && car.equals(jobCars.get(j.JobId)) && j.JobState != Job.JobStates.Avslutad
					&& j.JobState != Job.JobStates.Bom && j.JobState != Job.JobStates.Avbokad)
				ret.add(j);
		}
		return ret;
	}

	private static JobPush jobPush(Job j)
	{
		JobPush jp = new JobPush();
		jp.Job = j;
		return jp;
	}

	/**
	 * The fare of the car's job picked up at the given time of day, or of its started job when the
	 * time lies before the year 1970 ("this job"): 45 kr plus 12 kr a kilometre, straight line.
	 */
	private GetPriceReply price(String car, Date time)
	{
		GetPriceReply r = new GetPriceReply();
		DateTime t = new DateTime(time);
		for (Job j : openJobs(car))
		{
			DateTime pickup = new DateTime(j.TimePickupNegotiated);
			if (t.getYear() < 1970 ? j.JobState == Job.JobStates.Påbörjad
					: pickup.getHourOfDay() == t.getHourOfDay() && pickup.getMinuteOfHour() == t.getMinuteOfHour())
			{
				r.StartTime = j.TimePickupNegotiated;
				r.EndTime = j.TimeDropEstimated;
				r.Sum = Math.round(45 + 12 * km(j.AddressFrom, j.AddressTo));
				return r;
			}
		}
		r.Faults.add(new Fault("Inget uppdrag", "Inget uppdrag hittades för " + t.toString("HH:mm")));
		return r;
	}

	static double km(Address a, Address b)
	{
		if (a == null || b == null)
			return 0;
		double dLat = Math.toRadians(b.Latitude - a.Latitude);
		double dLon = Math.toRadians(b.Longitude - a.Longitude);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(a.Latitude)) * Math.cos(Math.toRadians(b.Latitude)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	/**
	 * Builds a packet that has only argument constructors by calling one with zero values.
	 */
	private static class AnyConstructor extends ValueInstantiator
	{
		private final Constructor<?> c;

		AnyConstructor(Constructor<?> c)
		{
			this.c = c;
		}

		@Override
		public String getValueTypeDesc()
		{
			return c.getDeclaringClass().getName();
		}

		@Override
		public boolean canCreateUsingDefault()
		{
			return true;
		}

		@Override
		public Object createUsingDefault() throws IOException
		{
			Object[] args = new Object[c.getParameterCount()];
			for (int i = 0; i < args.length; i++)
			{
				Class<?> t = c.getParameterTypes()[i];
				if (t == boolean.class)
					args[i] = false;
				else if (t.isPrimitive())
					args[i] = (t == double.class ? (Object)0.0 : t == long.class ? (Object)0L : (Object)0);
			}
			try
			{
				return c.newInstance(args);
			}
			catch (Exception e)
			{
				throw new IOException(e);
			}
		}
	}
}
