// Part of the replacement of the app's HTTP server (stubs/server, not the app): the in-memory state and what each
// endpoint does (accounts, sessions, roles, profiles, home data, sign-in, refunds, contacts, chats, messages, files).
package server;

import server.AppServer.Fail;
import server.AppServer.Req;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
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

	static final class Account {
		String uid, mobile, password;
		final Map<String, String> profile = new LinkedHashMap<String, String>();
		final Map<String, Role> roles = new HashMap<String, Role>();
	}

	static final class Role {
		String id, type, signDay;
		Account acc;
		int credit;
		final Set<String> contacts = new LinkedHashSet<String>();
	}

	static final class Group {
		String id, creator;
		long createTime;
		final List<String> members = new ArrayList<String>();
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
	final Map<String, Group> groups = new LinkedHashMap<String, Group>();
	final List<Msg> messages = new ArrayList<Msg>(); // undelivered copies, one per recipient
	final Map<String, Resources.Res> resources = new HashMap<String, Resources.Res>();
	final Map<String, Map<String, Object>> refunds = new HashMap<String, Map<String, Object>>();
	// seed data
	final List<Map<String, Object>> categories = new ArrayList<Map<String, Object>>(), courseTree = new ArrayList<Map<String, Object>>();
	final List<Map<String, Object>> banners = new ArrayList<Map<String, Object>>();
	final List<String> hotSearches = new ArrayList<String>();
	final Map<String, String> cities = new HashMap<String, String>();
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
		case "/rest/business/role.do#update": return updateProfile(me, r);
		case "/address/query.do#getResourceIdsByUserIds": return avatars(r.p("userDbIds"));
		case "/rest/category.do#queryCategory": return Json.obj("list", categories);
		case "/rest/category.do#listForCourse": return Json.obj("list", courseTree);
		case "/rest/info.do#queryList": return Json.obj("list", banners);
		case "/rest/hotSearch.do#list": return Json.obj("list", hotSearches);
		case "/rest/home.do#teacherList": return teachers(r.p("city"), r.p("query"), r.p("location"));
		case "/rest/business/sign.do#getSignInfo": return signInfo(me);
		case "/rest/business/sign.do#sign": return sign(me);
		case "/rest/business/order.do#drawbacking": return refund(me, r.p("orderId"), r.p("reason"));
		case "/rest/business/contact.do#list": return contacts(me);
		case "/rest/business/contact.do#removeFriend": return removeFriend(me, r.p("roleId"));
		case "/rest/business/chat.do#createGroup": return createGroup(me, r.p("receiver"));
		case "/rest/business/chat.do#sendMessage": return sendMessage(me, r);
		case "/rest/business/chat.do#receiveMessage": return receive(me, r.p("sender"), r.p("timestamp"));
		case "/rest/business/chat.do#deleteMessage": return delivered(me, r.p("ids"));
		case "/rest/business/chat.do#queryGroupInfo": return groupInfo(me, r.p("groupId"));
		case "/resource/client.do#upload": return upload(me, r);
		default: throw new Fail(404, "NO-SUCH-METHOD", "没有这个接口: " + key);
		}
	}

	// ---- accounts, sessions, roles

	private Object sendSms(String mobile) {
		if (mobile.isEmpty()) throw new Fail("PARAM-ERROR", "手机号不能为空");
		String code = String.format("%06d", random.nextInt(1000000));
		AppServer.putSmsCode(mobile, code);
		AppServer.log("SMS code for " + mobile + ": " + code);
		return Json.obj();
	}

	private Object register(Req r) {
		String mobile = r.p("mobile"), type = r.p("roleType");
		if (r.p("smsCode").isEmpty() || !r.p("smsCode").equals(AppServer.smsCode(mobile))) throw new Fail("VCODE-ERROR", "验证码错误");
		if (!type.equals("student") && !type.equals("teacher")) throw new Fail("PARAM-ERROR", "请选择身份");
		if (r.p("password").isEmpty()) throw new Fail("PARAM-ERROR", "请填写登录密码");
		Account a = accounts.get(mobile);
		if (a == null) {
			a = new Account();
			a.uid = newId();
			a.mobile = mobile;
			a.password = r.p("password");
			accounts.put(mobile, a);
		} else if (a.roles.containsKey(type)) {
			throw new Fail("MOBILE-REGISTERED", "该手机号已注册");
		} else if (!a.password.equalsIgnoreCase(r.p("password"))) {
			throw new Fail("PASSWORD-ERROR", "该手机号已有账号，请使用原密码");
		}
		AppServer.putSmsCode(mobile, null);
		return newSession(addRole(a, type));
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
		if (a == null || !a.password.equalsIgnoreCase(r.p("password"))) throw new Fail("LOGIN-ERROR", "手机号或密码错误");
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
		Map<String, String> p = role.acc.profile;
		return Json.obj("session_id", sid, "sessionId", sid, "uid", role.acc.uid, "userId", role.acc.uid,
				"mobile", role.acc.mobile, "userName", get(p, "userName"), "nickName", get(p, "nickName"),
				"sex", get(p, "sex"), "avatorId", get(p, "avatorId"), "birthDay", get(p, "birthDay"),
				"roleId", role.id, "roleType", role.type, "interest", new ArrayList<Object>(),
				"payPassword", get(p, "payPassword"), "money", "0", "bankNumber", get(p, "bankNumber"));
	}

	private Object changeRole(Role me, Req r) {
		String type = r.p("roleType").isEmpty() ? (me.type.equals("teacher") ? "student" : "teacher") : r.p("roleType");
		if (!type.equals("student") && !type.equals("teacher")) throw new Fail("PARAM-ERROR", "身份错误");
		Role role = me.acc.roles.get(type);
		if (role == null) role = addRole(me.acc, type);
		sessions.put(r.sessionId, role);
		return user(role, r.sessionId);
	}

	private Object clientUser(Role me) {
		Map<String, String> p = me.acc.profile;
		if (me.type.equals("student"))
			return Json.obj("roleId", me.id, "roleType", me.type, "credit", me.credit, "periodCount", 0, "categoryCount", 0);
		int students = 0;
		for (String id : me.contacts) if (roles.get(id).type.equals("student")) students++;
		return Json.obj("roleId", me.id, "roleType", me.type, "money", 0.0, "totalMoney", 0.0, "orderCount", 0,
				"studentCount", students, "evaluateCount", 0, "userLevel", get(p, "userLevel"),
				"infoComplete", has(p, "userName") && has(p, "sex") && has(p, "courseName"),
				"checkComplete", has(p, "certify"), "experienceComplete", has(p, "experience"),
				"hasAlbum", has(p, "album"), "bankNumber", get(p, "bankNumber"));
	}

	private Map<String, Object> profile(Role me) {
		Map<String, Object> m = Json.obj("roleId", me.id, "roleType", me.type, "uid", me.acc.uid, "mobile", me.acc.mobile);
		for (String k : Arrays.asList("userName", "nickName", "sex", "avatorId", "birthDay")) m.put(k, get(me.acc.profile, k));
		m.putAll(me.acc.profile);
		return m;
	}

	private Object updateProfile(Role me, Req r) {
		Set<String> fixed = new HashSet<String>(Arrays.asList("method", "sessionId", "session_id", "roleId", "roleType", "uid", "mobile", "password"));
		for (Map.Entry<String, String> e : r.params.entrySet())
			if (!fixed.contains(e.getKey())) me.acc.profile.put(e.getKey(), e.getValue());
		return profile(me);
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

	private Object teachers(String city, String query, String location) {
		double[] from = point(location);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Role t : roles.values()) {
			Map<String, String> p = t.acc.profile;
			if (!t.type.equals("teacher") || !(city.isEmpty() || get(p, "city").isEmpty() || get(p, "city").equals(city))) continue;
			String name = name(t);
			if (!query.isEmpty() && !(name + "|" + get(p, "category") + "|" + get(p, "courseName") + "|" + get(p, "sign")).contains(query)) continue;
			double[] at = point(has(p, "location") ? p.get("location") : cities.get(get(p, "city")));
			double km = from == null || at == null ? -1 : km(from, at);
			list.add(Json.obj("id", t.id, "teacherName", name, "sex", get(p, "sex"), "avatorId", get(p, "avatorId"),
					"category", get(p, "category"), "courseName", get(p, "courseName"), "certify", get(p, "certify"),
					"userLevel", get(p, "userLevel"), "price", get(p, "price"), "sign", get(p, "sign"),
					"teachAge", get(p, "teachAge"), "evaluate", "0", "city", get(p, "city"),
					"distance", km < 0 ? "" : String.format(Locale.US, "%.1f", km), "km", km));
		}
		list.sort((a, b) -> Double.compare(rank((Double) a.get("km")), rank((Double) b.get("km"))));
		for (Map<String, Object> t : list) t.remove("km");
		return Json.obj("list", list);
	}

	private static double rank(double km) {
		return km < 0 ? Double.MAX_VALUE : km;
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
		String today = LocalDate.now().toString();
		return Json.obj("credit", SIGN_CREDIT, "signStr", me.signDay == null ? "首次签到" : today.equals(me.signDay) ? "已签到" : "签到",
				"total", me.credit);
	}

	private Object sign(Role me) {
		String today = LocalDate.now().toString();
		if (today.equals(me.signDay)) throw new Fail("SIGNED", "今天已经签到过了");
		me.signDay = today;
		me.credit += SIGN_CREDIT;
		return Json.obj("credit", SIGN_CREDIT, "total", me.credit);
	}

	private Object refund(Role me, String orderId, String reason) {
		if (orderId.isEmpty()) throw new Fail("REFUND-ERROR", "订单号不能为空");
		if (refunds.containsKey(orderId)) throw new Fail("REFUND-ERROR", "该订单已申请退款");
		refunds.put(orderId, Json.obj("orderId", orderId, "roleId", me.id, "reason", reason, "time", System.currentTimeMillis()));
		return Json.obj("orderId", orderId, "status", "drawbacking");
	}

	// ---- contacts and chats (every user here is a role: its roleId is the IM user id)

	private Object contacts(Role me) {
		List<Object> s = new ArrayList<Object>(), f = new ArrayList<Object>();
		for (String id : me.contacts) {
			Role c = roles.get(id);
			Map<String, String> p = c.acc.profile;
			(c.type.equals(me.type) ? f : s).add(Json.obj("id", c.id, "userName", name(c), "nickName", get(p, "nickName"),
					"avatorId", get(p, "avatorId"), "sex", get(p, "sex"), "mobile", c.acc.mobile, "roleType", c.type));
		}
		return Json.obj("SList", s, "FList", f);
	}

	private Object removeFriend(Role me, String roleId) {
		Role other = roles.get(roleId);
		if (other == null || !me.contacts.remove(roleId)) throw new Fail("NOT-CONTACT", "该联系人不存在");
		other.contacts.remove(me.id);
		Group g = chatOf(me, other);
		if (g != null) {
			groups.remove(g.id);
			AppServer.push(other.id, Json.obj("type", "chat.group.dismiss", "sender", me.id, "senderId", me.id,
					"senderName", name(me), "avatorId", get(me.acc.profile, "avatorId"), "groupId", g.id));
		}
		return Json.obj();
	}

	private Group chatOf(Role a, Role b) {
		for (Group g : groups.values())
			if (g.members.size() == 2 && g.members.contains(a.id) && g.members.contains(b.id)) return g;
		return null;
	}

	private Object createGroup(Role me, String receiver) {
		Role other = roles.get(receiver);
		if (other == null || other == me) throw new Fail("PARAM-ERROR", "联系人不存在");
		Group g = chatOf(me, other);
		if (g == null) {
			g = new Group();
			g.id = newId();
			g.creator = me.id;
			g.createTime = System.currentTimeMillis();
			g.members.addAll(Arrays.asList(me.id, other.id));
			groups.put(g.id, g);
		}
		me.contacts.add(other.id);
		other.contacts.add(me.id);
		return Json.obj("groupId", g.id);
	}

	private Object sendMessage(Role me, Req r) {
		String type = r.p("receiverType"), to = r.p("receiver"), conversation;
		List<String> recipients = new ArrayList<String>();
		if (type.equals("group")) {
			Group g = groups.get(to);
			if (g == null || !g.members.contains(me.id)) throw new Fail("NOT-IN-WORKGROUP", "您已不在该会话中");
			recipients.addAll(g.members);
			recipients.remove(me.id);
			conversation = g.id;
		} else if (type.equals("single")) {
			if (!roles.containsKey(to)) throw new Fail("PARAM-ERROR", "接收者不存在");
			recipients.add(to);
			conversation = me.id;
		} else {
			throw new Fail("PARAM-ERROR", "缺少接收者");
		}
		if (r.p("contentType").isEmpty()) throw new Fail("PARAM-ERROR", "缺少消息类型");
		long now = System.currentTimeMillis();
		String avatar = get(me.acc.profile, "avatorId");
		for (String id : recipients) {
			messages.add(new Msg(id, Json.obj("id", newId(), "workgroupId", conversation, "sender", me.id, "senderName", name(me),
					"senderAvatar", avatar, "receiver", to, "receiverType", type, "content", r.p("content"),
					"contentType", r.p("contentType"), "audioDuration", r.p("audioDuration"), "timestamp", now)));
			AppServer.push(id, Json.obj("type", type.equals("group") ? "chat.group.message" : "chat.single.message",
					"sender", me.id, "senderId", me.id, "senderName", name(me), "avatorId", avatar, "groupId", type.equals("group") ? to : ""));
		}
		return Json.obj("timestamp", now);
	}

	private Object receive(Role me, String conversation, String timestamp) {
		long after = timestamp.matches("\\d+") ? Long.parseLong(timestamp) : 0;
		List<Object> list = new ArrayList<Object>();
		for (Msg m : messages)
			if (m.owner.equals(me.id) && m.json.get("workgroupId").equals(conversation) && (Long) m.json.get("timestamp") > after)
				list.add(m.json);
		return Json.obj("list", list);
	}

	private Object delivered(Role me, String ids) {
		Set<String> set = new HashSet<String>(Arrays.asList(ids.split(",")));
		messages.removeIf(m -> m.owner.equals(me.id) && set.contains(m.json.get("id")));
		return Json.obj();
	}

	private Object groupInfo(Role me, String groupId) {
		Group g = groups.get(groupId);
		if (g == null || !g.members.contains(me.id)) throw new Fail("NOT-IN-WORKGROUP", "您已不在该会话中");
		Role other = me;
		List<String> names = new ArrayList<String>();
		for (String id : g.members) {
			names.add(name(roles.get(id)));
			if (!id.equals(me.id)) other = roles.get(id);
		}
		return Json.obj("id", g.id, "subject", name(other), "avatar", get(other.acc.profile, "avatorId"), "creator", g.creator,
				"createTime", g.createTime, "description", "", "members", String.join(",", g.members), "membersInfo", String.join(",", names));
	}

	// ---- files

	private Object upload(Role me, Req r) {
		byte[] data = r.file != null ? r.file : r.body;
		if (data == null || data.length == 0) throw new Fail("UPLOAD-ERROR", "没有上传文件");
		Resources.Res res = new Resources.Res(newId(), data, r.p("fileType"), r.fileName, me == null ? "" : me.id);
		resources.put(res.id, res);
		return Json.obj("resourceId", res.id);
	}

	// ---- helpers

	/** The name shown for a role: user name, nick name, else the mobile. */
	private static String name(Role r) {
		Map<String, String> p = r.acc.profile;
		return has(p, "userName") ? p.get("userName") : has(p, "nickName") ? p.get("nickName") : r.acc.mobile;
	}

	private static String get(Map<String, String> p, String k) {
		String v = p.get(k);
		return v == null ? "" : v;
	}

	private static boolean has(Map<String, String> p, String k) {
		return !get(p, k).isEmpty();
	}

	static String md5(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reads seed.txt: from -Dserver.seed, the class path (beside this class) or stubs/server/seed.txt. */
	private void loadSeed() throws IOException {
		String path = System.getProperty("server.seed", "stubs/server/seed.txt");
		InputStream in = Store.class.getResourceAsStream("seed.txt");
		if (System.getProperty("server.seed") != null || in == null) in = new FileInputStream(new File(path));
		Map<String, Map<String, Object>> nodes = new HashMap<String, Map<String, Object>>();
		for (String line : new String(AppServer.readAll(in), StandardCharsets.UTF_8).split("\r?\n")) {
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
			} else if (f[0].equals("city")) {
				cities.put(f[1], f[2]);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static List<Object> children(Map<String, Object> node) {
		return (List<Object>) node.get("children");
	}

	private String seedImage(String rgb, int w, int h) {
		Resources.Res res = new Resources.Res(newId(), Resources.png(rgb, w, h), "image", "seed.png", "");
		resources.put(res.id, res);
		return res.id;
	}
}
