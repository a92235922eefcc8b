/*
 * Checks that AddressDB reads and writes the current user's own database, and that IMSDK name and
 * avatar lookups are filled once ContactFragment has loaded its contacts. Each test registers a
 * fresh student through login, which sets the current user. DBHelper.openDbInstance is called
 * before any AddressDB call, and closeDbInstance ends each part.
 */
package com.selmedex.mrhelper.entites.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.FragmentActivity;

import com.rennoren.im.IMSDK;
import com.selmedex.mrhelper.TestSupport;
import com.selmedex.mrhelper.db.DBHelper;
import com.selmedex.mrhelper.db.DBManager;
import com.selmedex.mrhelper.ui.msg.fragment.ContactFragment;
import com.selmedex.mrhelper.user.CurrentUserManager;
import com.selmedex.mrhelper.user.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J34: the address book in the per-user database, and the IM name lookups. */
@RunWith(RobolectricTestRunner.class)
public class AddressDBTest {

	@Test
	public void addressBookAnswersFromTheUsersOwnDatabase() {
		UserInfo user = login();
		DBHelper.openDbInstance();
		// e1 and e3 share empUserId u1; only e1 carries an org path.
		AddressDB.insertEmp(AddressEmp.empListFromJson("[{empId:'e1',empName:'张老师',empUserId:'u1',empMobile:'13800000001',empOrgPath:['d1']},"
				+ "{empId:'e2',empName:'李老师',empUserId:'u2',empMobile:'13800000002'},{empId:'e3',empName:'张三',empUserId:'u1'}]"));
		// Returns e1's name rather than e3's, so the first row inserted for a user id is the one
		// kept.
		assertEquals("张老师", AddressDB.queryEmpNameByUserId("u1"));
		assertEquals("e2", AddressDB.queryEmpByMobile("13800000002").getId());
		assertEquals("[\"d1\"]", AddressDB.queryEmpByUserId("u1").getOrgPath());
		assertEquals(1, AddressDB.searchByPersonName("张").size()); // e3 repeats u1 and was not inserted
		// The department links go straight into the database file keyed by this user's id, the
		// same one AddressDB reads.
		SQLiteDatabase db = DBManager.getUserDatabase(user.getUserId());
		for (String emp : new String[] { "e1", "e2" }) {
			ContentValues row = new ContentValues();
			row.put("DEPT_ID", "d1");
			row.put("EMP_ID", emp);
			db.insert(AddressDB.TB_DEPT_EMP, null, row);
		}
		db.close();
		assertEquals(2, AddressDB.countDeptEmp("d1"));
		// Index 1 being e2 shows that rows come back in insertion order here.
		assertEquals("李老师", AddressDB.queryEmpInDept("d1").get(1).getName());
		DBHelper.closeDbInstance();

		login();
		DBHelper.openDbInstance();
		// The second user gets a database of their own with no rows, so u1 is unknown.
		assertNull(AddressDB.queryEmpNameByUserId("u1"));
		DBHelper.closeDbInstance();
	}

	@Test
	public void imNamesAndAvatarsComeFromTheContactsThatTheContactsTabLoaded() {
		UserInfo student = login();
		UserInfo teacher = UserInfo.fromUserInfo(TestSupport.loginTeacher());
		// A chat group with the teacher puts the teacher among the student's contacts.
		TestSupport.post("/rest/business/chat.do?method=createGroup", student.getSessionId(), "receiver", teacher.getRoleId());
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// The fragment loads contacts asynchronously, so the test waits until IMSDK can name the
		// teacher.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, ContactFragment.getInstance(null)).commit();
		TestSupport.waitFor(() -> IMSDK.getUserNameByUid(teacher.getRoleId()) != null);
		assertEquals("李老师", IMSDK.getUserNameByUid(teacher.getRoleId()));
		assertEquals(teacher.getAvatorId(), IMSDK.getDataProvider().getUserAvatorByUid(teacher.getRoleId()));
	}

	private static UserInfo login() {
		UserInfo user = UserInfo.fromUserInfo(TestSupport.registerUser(TestSupport.newMobile(), "abc123", 0));
		CurrentUserManager.setCurrentUser(user);
		return user;
	}
}
