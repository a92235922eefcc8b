// Part of the replacement of the app's HTTP server (stubs/server, not the app): the in-memory state and what each
// endpoint does (accounts, sessions, roles, home data, sign-in, refunds, contacts, chats, messages, files).
package server;

import server.AppServer.Fail;
import server.AppServer.Req;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {

	static final int SIGN_CREDIT = 5;
	/** The profile keys of a teacher that the teacher list shows as they are. */
	private static final String[] TEACHER_KEYS = {"sex", "avatorId", "category", "courseName", "certify", "userLevel", "price", "sign", "teachAge"};

	static final class Account {
		String uid, mobile, password;
		final Map<String, String> profile = new HashMap<String, String>(); // only the seed's teachers have one
		final Map<String, Role> roles = new HashMap<String, Role>();
	}

	static final class Role {
		String id, type, signDay;
		Account acc;
		int credit;
		final Set<String> contacts = new LinkedHashSet<String>();
	}

	static final class Msg {
		final String owner;
		final Map<String, Object> json;

		Msg(String owner, Map<String, Object> json) {
			this.owner = owner;
			this.json = json;
		}
	}

	final Map<String, Account> accounts = new HashMap<String, Account>(); // by mobile
	final Map<String, Role> roles = new LinkedHashMap<String, Role>(); // by roleId, in registration order
	final Map<String, Role> sessions = new HashMap<String, Role>();
	final Map<String, List<String>> groups = new HashMap<String, List<String>>(); // chat id -> its two members
	final List<Msg> messages = new ArrayList<Msg>(); // undelivered copies, one per recipient
	final Map<String, byte[]> resources = new HashMap<String, byte[]>();
	final Map<String, String> refunds = new HashMap<String, String>(); // orderId -> reason
	// seed data
	final List<Map<String, Object>> categories = new ArrayList<Map<String, Object>>(), courseTree = new ArrayList<Map<String, Object>>();
	final List<Map<String, Object>> banners = new ArrayList<Map<String, Object>>();
	final List<String> hotSearches = new ArrayList<String>();
	private final Random random = new Random();
	private long lastId = 10000;

	Store() throws IOException {
		loadSeed();
	}

	private String newId() {
		return String.valueOf(++lastId);
	}

	Object call(String key, Req r, Role me) {
		switch (key) {
		case "/rest/auth.do#sendSms": return sendSms(r.p("mobile"));
		case "/rest/auth.do#register": return register(r);
		case "/rest/auth.do#login": return login(r);
		case "/rest/auth.do#logout": sessions.remove(r.sessionId); return Json.obj();
		case "/rest/business/user.do#queryClientUser": return clientUser(me);
		case "/rest/business/user.do#changeRoleType": return changeRole(me, r);
		case "/rest/business/role.do#query": return profile(me);
		case "/address/query.do#getResourceIdsByUserIds": return avatars(r.p("userDbIds"));
		case "/rest/category.do#queryCategory": return Json.obj("list", categories);
		case "/rest/category.do#listForCourse": return Json.obj("list", courseTree);
		case "/rest/info.do#queryList": return Json.obj("list", banners);
		case "/rest/hotSearch.do#list": return Json.obj("list", hotSearches);
		case "/rest/home.do#teacherList": return teachers(r.p("city"), r.p("location"));
		case "/rest/business/sign.do#getSignInfo": return signInfo(me);
		case "/rest/business/sign.do#sign": return sign(me);
		case "/rest/business/order.do#drawbacking": return refund(r.p("orderId"), r.p("reason"));
		case "/rest/business/contact.do#list": return contacts(me);
		case "/rest/business/contact.do#removeFriend": return removeFriend(me, r.p("roleId"));
		case "/rest/business/chat.do#createGroup": return createGroup(me, r.p("receiver"));
		case "/rest/business/chat.do#sendMessage": return sendMessage(me, r);
		case "/rest/business/chat.do#receiveMessage": return receive(me, r.p("sender"), r.p("timestamp"));
		case "/rest/business/chat.do#deleteMessage": return delivered(me, r.p("ids"));
		case "/rest/business/chat.do#queryGroupInfo": return groupInfo(me, r.p("groupId"));
		case "/resource/client.do#upload": return upload(r.file);
		default: throw new Fail(404, "NO-SUCH-METHOD", "没有这个接口: " + key);
		}
	}

	// ---- accounts, sessions, roles

	private Object sendSms(String mobile) {
		String code = String.format("%06d", random.nextInt(1000000));
		AppServer.putSmsCode(mobile, code);
		AppServer.log("SMS code for " + mobile + ": " + code);
		return Json.obj();
	}

	private Object register(Req r) {
		String mobile = r.p("mobile"), type = r.p("roleType");
		if (!r.p("smsCode").equals(AppServer.smsCode(mobile))) throw new Fail("VCODE-ERROR", "验证码错误");
		Account a = accounts.get(mobile);
		if (a == null) {
			a = account(mobile, r.p("password"));
		} else if (a.roles.containsKey(type)) {
			throw new Fail("MOBILE-REGISTERED", "该手机号已注册");
		} else if (!a.password.equals(r.p("password"))) {
			throw new Fail("PASSWORD-ERROR", "该手机号已有账号，请使用原密码");
		}
		AppServer.putSmsCode(mobile, null);
		return newSession(addRole(a, type));
	}

	private Account account(String mobile, String password) {
		Account a = new Account();
		a.uid = newId();
		a.mobile = mobile;
		a.password = password;
		accounts.put(mobile, a);
		return a;
	}

	private Role addRole(Account a, String type) {
		Role role = new Role();
		role.id = newId();
		role.type = type;
		role.acc = a;
		a.roles.put(type, role);
		roles.put(role.id, role);
		return role;
	}

	private Object login(Req r) {
		Account a = accounts.get(r.p("mobile"));
		if (a == null || !a.password.equals(r.p("password"))) throw new Fail("LOGIN-ERROR", "手机号或密码错误");
		Role role = a.roles.get(r.p("role"));
		if (role == null) throw new Fail("NO-ROLE", "该账号尚未注册为" + (r.p("role").equals("teacher") ? "老师" : "学生"));
		return newSession(role);
	}

	/** One session per account: a new login ends the others ("您已从其他设备登录"). */
	private Object newSession(Role role) {
		sessions.values().removeIf(s -> s.acc == role.acc);
		String sid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sid, role);
		return user(role, sid);
	}

	private Map<String, Object> user(Role role, String sid) {
		Map<String, Object> m = profile(role);
		m.putAll(Json.obj("session_id", sid, "uid", role.acc.uid, "mobile", role.acc.mobile, "roleId", role.id, "roleType", role.type));
		return m;
	}

	/** What the app reads of a profile. */
	private static Map<String, Object> profile(Role role) {
		Map<String, String> p = role.acc.profile;
		return Json.obj("userName", get(p, "userName"), "sex", get(p, "sex"), "avatorId", get(p, "avatorId"));
	}

	private Object changeRole(Role me, Req r) {
		Role role = me.acc.roles.get(r.p("roleType"));
		if (role == null) role = addRole(me.acc, r.p("roleType"));
		sessions.put(r.sessionId, role);
		return user(role, r.sessionId);
	}

	/** The counters of the me and teacher tabs; there are no orders, payments or evaluations here. */
	private Object clientUser(Role me) {
		Map<String, String> p = me.acc.profile;
		if (me.type.equals("student")) return Json.obj("credit", me.credit, "periodCount", 0, "categoryCount", 0);
		int students = 0;
		for (String id : me.contacts) if (roles.get(id).type.equals("student")) students++;
		return Json.obj("money", 0.0, "totalMoney", 0.0, "orderCount", 0, "studentCount", students, "evaluateCount", 0,
				"userLevel", get(p, "userLevel"), "infoComplete", has(p, "userName") && has(p, "sex") && has(p, "courseName"),
				"checkComplete", has(p, "certify"), "experienceComplete", has(p, "experience"));
	}

	private Object avatars(String userDbIds) {
		List<Object> list = new ArrayList<Object>();
		Matcher m = Pattern.compile("\"userDbId\"\\s*:\\s*\"?([^\",}\\s]+)").matcher(userDbIds);
		while (m.find()) {
			Role role = roles.get(m.group(1));
			if (role != null) list.add(Json.obj("userDbId", role.id, "resourceId", get(role.acc.profile, "avatorId")));
		}
		return Json.obj("resourceIdList", list);
	}

	// ---- home: teachers, sign-in, refunds

	/** The teachers of the city (all for no city; those who gave none in every city), nearest first. */
	private Object teachers(String city, String location) {
		double[] from = point(location);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Role t : roles.values()) {
			Map<String, String> p = t.acc.profile;
			if (!t.type.equals("teacher") || !city.isEmpty() && has(p, "city") && !p.get("city").equals(city)) continue;
			double[] at = point(p.get("location"));
			double km = from == null || at == null ? -1 : km(from, at);
			Map<String, Object> m = Json.obj("id", t.id, "teacherName", name(t), "evaluate", "0",
					"distance", km < 0 ? "" : String.format(Locale.US, "%.1f", km), "km", km < 0 ? Double.MAX_VALUE : km);
			for (String k : TEACHER_KEYS) m.put(k, get(p, k));
			list.add(m);
		}
		list.sort((a, b) -> Double.compare((Double) a.get("km"), (Double) b.get("km")));
		for (Map<String, Object> t : list) t.remove("km");
		return Json.obj("list", list);
	}

	/** "lng,lat" as {lng, lat}, or null. */
	private static double[] point(String s) {
		String[] v = s == null ? new String[0] : s.split(",");
		try {
			return v.length == 2 ? new double[]{Double.parseDouble(v[0].trim()), Double.parseDouble(v[1].trim())} : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Great-circle distance in km. */
	private static double km(double[] a, double[] b) {
		double la1 = Math.toRadians(a[1]), la2 = Math.toRadians(b[1]), dla = la2 - la1, dlo = Math.toRadians(b[0] - a[0]);
		double h = Math.sin(dla / 2) * Math.sin(dla / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	private Object signInfo(Role me) {
		return Json.obj("credit", SIGN_CREDIT, "signStr", me.signDay == null ? "首次签到" : LocalDate.now().toString().equals(me.signDay) ? "已签到" : "签到");
	}

	private Object sign(Role me) {
		String today = LocalDate.now().toString();
		if (today.equals(me.signDay)) throw new Fail("SIGNED", "今天已经签到过了");
		me.signDay = today;
		me.credit += SIGN_CREDIT;
		return Json.obj();
	}

	private Object refund(String orderId, String reason) {
		if (refunds.containsKey(orderId)) throw new Fail("REFUND-ERROR", "该订单已申请退款");
		refunds.put(orderId, reason);
		return Json.obj();
	}

	// ---- contacts and chats (every user here is a role: its roleId is the IM user id; every chat has two members)

	private Object contacts(Role me) {
		List<Object> s = new ArrayList<Object>(), f = new ArrayList<Object>();
		for (String id : me.contacts) {
			Role c = roles.get(id);
			Map<String, String> p = c.acc.profile;
			(c.type.equals(me.type) ? f : s).add(Json.obj("id", c.id, "userName", name(c), "avatorId", get(p, "avatorId"),
					"sex", get(p, "sex"), "roleType", c.type));
		}
		return Json.obj("SList", s, "FList", f);
	}

	private Object removeFriend(Role me, String roleId) {
		Role other = roles.get(roleId);
		if (other == null || !me.contacts.remove(roleId)) throw new Fail("NOT-CONTACT", "该联系人不存在");
		other.contacts.remove(me.id);
		String chat = chatOf(me, other);
		if (chat != null) {
			groups.remove(chat);
			AppServer.push(other.id, Json.obj("type", "chat.group.dismiss", "sender", me.id, "senderName", name(me),
					"avatorId", get(me.acc.profile, "avatorId"), "groupId", chat));
		}
		return Json.obj();
	}

	private String chatOf(Role a, Role b) {
		for (Map.Entry<String, List<String>> g : groups.entrySet())
			if (g.getValue().contains(a.id) && g.getValue().contains(b.id)) return g.getKey();
		return null;
	}

	private Object createGroup(Role me, String receiver) {
		Role other = roles.get(receiver);
		if (other == null || other == me) throw new Fail("PARAM-ERROR", "联系人不存在");
		String chat = chatOf(me, other);
		if (chat == null) {
			chat = newId();
			groups.put(chat, Arrays.asList(me.id, other.id));
		}
		me.contacts.add(other.id);
		other.contacts.add(me.id);
		return Json.obj("groupId", chat);
	}

	/** The app chats in groups only (createGroup): the message is kept for, and pushed to, the other member. */
	private Object sendMessage(Role me, Req r) {
		String chat = r.p("receiver");
		List<String> members = groups.get(chat);
		if (members == null || !members.contains(me.id)) throw new Fail("NOT-IN-WORKGROUP", "您已不在该会话中");
		long now = System.currentTimeMillis();
		String avatar = get(me.acc.profile, "avatorId");
		for (String id : members) {
			if (id.equals(me.id)) continue;
			messages.add(new Msg(id, Json.obj("id", newId(), "workgroupId", chat, "sender", me.id, "senderAvatar", avatar,
					"receiver", chat, "content", r.p("content"), "contentType", r.p("contentType"),
					"audioDuration", r.p("audioDuration"), "timestamp", now)));
			AppServer.push(id, Json.obj("type", "chat.group.message", "sender", me.id, "senderName", name(me), "avatorId", avatar,
					"groupId", chat));
		}
		return Json.obj();
	}

	private Object receive(Role me, String chat, String timestamp) {
		long after = timestamp.matches("\\d+") ? Long.parseLong(timestamp) : 0;
		List<Object> list = new ArrayList<Object>();
		for (Msg m : messages)
			if (m.owner.equals(me.id) && m.json.get("workgroupId").equals(chat) && (Long) m.json.get("timestamp") > after)
				list.add(m.json);
		return Json.obj("list", list);
	}

	private Object delivered(Role me, String ids) {
		Set<String> set = new HashSet<String>(Arrays.asList(ids.split(",")));
		messages.removeIf(m -> m.owner.equals(me.id) && set.contains(m.json.get("id")));
		return Json.obj();
	}

	/** A chat as the other member's: his name and avatar. */
	private Object groupInfo(Role me, String groupId) {
		List<String> members = groups.get(groupId);
		if (members == null || !members.contains(me.id)) throw new Fail("NOT-IN-WORKGROUP", "您已不在该会话中");
		Role other = roles.get(members.get(members.get(0).equals(me.id) ? 1 : 0));
		return Json.obj("id", groupId, "subject", name(other), "avatar", get(other.acc.profile, "avatorId"));
	}

	// ---- files

	private Object upload(byte[] data) {
		String id = newId();
		resources.put(id, data);
		return Json.obj("resourceId", id);
	}

	// ---- helpers

	/** The name shown for a role: its user name, else the mobile. */
	private static String name(Role r) {
		return has(r.acc.profile, "userName") ? r.acc.profile.get("userName") : r.acc.mobile;
	}

	private static String get(Map<String, String> p, String k) {
		String v = p.get(k);
		return v == null ? "" : v;
	}

	private static boolean has(Map<String, String> p, String k) {
		return !get(p, k).isEmpty();
	}

	/** Reads stubs/server/seed.txt (the server runs from the project root). */
	private void loadSeed() throws IOException {
		Map<String, Map<String, Object>> nodes = new HashMap<String, Map<String, Object>>();
		for (String line : Files.readAllLines(Paths.get("stubs/server/seed.txt"), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\|");
			if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
			if (f[0].equals("cat")) {
				Map<String, Object> node = Json.obj("name", f[2], "code", f[1]);
				if (f[1].length() < 6) node.put("children", new ArrayList<Object>());
				nodes.put(f[1], node);
				if (f[1].length() <= 2) {
					courseTree.add(node);
					categories.add(Json.obj("id", f[1], "code", f[1], "name", f[2], "resId", seedImage(f[3], 96, 96)));
				} else {
					children(nodes.get(f[1].substring(0, f[1].length() - 2))).add(node);
				}
			} else if (f[0].equals("banner")) {
				banners.add(Json.obj("id", f[1], "title", f[2], "resId", seedImage(f[3], 720, 300)));
			} else if (f[0].equals("hot")) {
				hotSearches.add(f[1]);
			} else if (f[0].equals("teacher")) {
				Account a = account(f[1], f[2]);
				a.profile.put("avatorId", seedImage(f[3], 160, 160));
				for (int i = 4; i < f.length; i++) a.profile.put(f[i].substring(0, f[i].indexOf('=')), f[i].substring(f[i].indexOf('=') + 1));
				addRole(a, "teacher");
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static List<Object> children(Map<String, Object> node) {
		return (List<Object>) node.get("children");
	}

	private String seedImage(String rgb, int w, int h) {
		String id = newId();
		resources.put(id, Resources.png(rgb, w, h));
		return id;
	}
}
