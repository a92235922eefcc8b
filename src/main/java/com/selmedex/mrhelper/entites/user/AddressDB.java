/*
 * Queries and fills the address book tables in the current user's database through the shared
 * mDbInstance inherited from DBHelper, so openDbInstance must have run first or each call fails on
 * a null handle. Employees are read from the employee table and department membership from
 * dept_emp, joined on emp_id. Each row is mapped to an AddressEmp field by field using the
 * column-name constants. Lookups by mobile or user ID return the last matching row, and insertEmp
 * uses the user-ID lookup to skip employees already stored.
 */
package com.selmedex.mrhelper.entites.user;

import android.database.Cursor;

import com.rennoren.im.utils.network.Tools;
import com.selmedex.mrhelper.db.DBHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 地址本数据库
 */
public class AddressDB extends DBHelper {

	/***************************** 1		地址本数据库表定义	 ***************************************/

	/**
	 * 部门表
	 */
	public static final String TB_DEPT = "department";

	/**
	 * 部门ID字段
	 */
	public static final String COL_DEPT_ID = "ID";

	/**
	 * 部门名称字段
	 */
	public static final String COL_DEPT_NAME = "NAME";

	/**
	 * 部门上级ID字段
	 */
	public static final String COL_DEPT_PARENTID = "PID";

	/**
	 * 部门全路径ID字段
	 */
	public static final String COL_DEPT_ORGPATH = "ORG_PATH";

	/**
	 * 员工表
	 */
	public static final String TB_EMPLOYEE = "employee";

	/**
	 * 员工ID字段
	 */
	public static final String COL_EMP_ID = "ID";

	/**
	 * 第三方ID
	 */
	public static final String COL_EMP_SOURCE_ID = "SOURCE_ID";

	/**
	 * 员工姓名 字段
	 */
	public static final String COL_EMP_NAME = "PERSON_NAME";

	/**
	 * 通信用户ID
	 */
	public static final String COL_EMP_USERID = "USER_ID";

	/**
	 * 手机号码字段
	 */
	public static final String COL_EMP_MOBILE = "MOBILE";

	/**
	 * 固话字段
	 */
	public static final String COL_EMP_TEL = "TEL";

	/**
	 * email字段
	 */
	public static final String COL_EMP_EMAIL = "EMAIL";

	/**
	 * 职务 字段
	 */
	public static final String COL_EMP_HEADSHIP = "HEADSHIP";

	/**
	 * 职位 字段
	 */
	public static final String COL_EMP_POSITION = "POSITION";

	/**
	 * 性别
	 */
	public static final String COL_EMP_SEX = "SEX";

	/**
	 * 备注
	 */
	public static final String COL_EMP_REMARK = "REMARK";

	/**
	 * 员工部门 路径，对应职务 关系！
	 */
	public static final String COL_EMP_ORGPATH = "EXT1";

	/**
	 * 联系次数
	 */
	public static final String COL_EMP_COUNT = "CONTACT_COUNT";

	/**
	 * 最后联系时间
	 */
	public static final String COL_EMP_TIME = "CONTACT_TIME";

	/**
	 * 联系使用记录
	 */
	public static final String COL_EMP_USED = "CONTACT_USED";

	/**
	 * 员工部门关系表
	 */
	public static final String TB_DEPT_EMP = "dept_emp";

	/***************************** 2		查询	 ***************************************/

	public static List<AddressEmp> queryEmpInDept(String deptId) {
		List<AddressEmp> list = new ArrayList<AddressEmp>();
		// Joins dept_emp to employee on emp_id and filters by dept_id; an employee linked to the
		// same department twice appears twice in the list.
		Cursor cursor = mDbInstance.rawQuery(
						"select e.id, e.user_id, e.person_name, e.email, e.tel, e.mobile, e.headship, e.ext1"
								+ " from dept_emp r, employee e where r.emp_id=e.id and r.dept_id=?",
						new String[] { deptId });
		// A null cursor gives an empty list rather than null.
		if (cursor != null) {
			AddressEmp item;
			while (cursor.moveToNext()) {
				item = new AddressEmp();
				// Reads each value by column name through Tools.getString; position, sex, remark
				// and the contact-count fields are not selected and stay at their defaults.
				item.setId(Tools.getString(cursor, COL_EMP_ID));
				item.setName(Tools.getString(cursor, COL_EMP_NAME));
				item.setEmail(Tools.getString(cursor, COL_EMP_EMAIL));
				item.setHeadship(Tools.getString(cursor, COL_EMP_HEADSHIP));
				item.setMobile(Tools.getString(cursor, COL_EMP_MOBILE));
				item.setOrgPath(Tools.getString(cursor, COL_EMP_ORGPATH));
				item.setTel(Tools.getString(cursor, COL_EMP_TEL));
				item.setUserId(Tools.getString(cursor, COL_EMP_USERID));
				list.add(item);
			}
			cursor.close();
		}
		return list;
	}

	public static AddressEmp queryEmpByMobile(String num) {
		AddressEmp item = null;
		Cursor cursor = mDbInstance.rawQuery("select id, user_id, person_name, email, tel, mobile, headship, ext1"
				+ " from employee where mobile =?",
				new String[] { num });
		if (cursor != null) {
			// Every matching row overwrites item, so if several employees share the number the
			// last one returned wins; no match leaves null.
			while (cursor.moveToNext()) {
				item = new AddressEmp();
				item.setId(Tools.getString(cursor, COL_EMP_ID));
				item.setName(Tools.getString(cursor, COL_EMP_NAME));
				item.setEmail(Tools.getString(cursor, COL_EMP_EMAIL));
				item.setHeadship(Tools.getString(cursor, COL_EMP_HEADSHIP));
				item.setMobile(Tools.getString(cursor, COL_EMP_MOBILE));
				item.setOrgPath(Tools.getString(cursor, COL_EMP_ORGPATH));
				item.setTel(Tools.getString(cursor, COL_EMP_TEL));
				item.setUserId(Tools.getString(cursor, COL_EMP_USERID));
			}
			cursor.close();
		}
		return item;
	}

	public static AddressEmp queryEmpByUserId(String userId) {
		AddressEmp item = null;
		Cursor cursor = mDbInstance.rawQuery("select id, user_id, person_name, email, tel, mobile, headship, ext1"
				+ " from employee where user_id =?",
				new String[] { userId });
		if (cursor != null) {
			// Same as the mobile lookup but keyed on user_id; null means no stored row, which
			// insertEmp relies on.
			while (cursor.moveToNext()) {
				item = new AddressEmp();
				item.setId(Tools.getString(cursor, COL_EMP_ID));
				item.setName(Tools.getString(cursor, COL_EMP_NAME));
				item.setEmail(Tools.getString(cursor, COL_EMP_EMAIL));
				item.setHeadship(Tools.getString(cursor, COL_EMP_HEADSHIP));
				item.setMobile(Tools.getString(cursor, COL_EMP_MOBILE));
				item.setOrgPath(Tools.getString(cursor, COL_EMP_ORGPATH));
				item.setTel(Tools.getString(cursor, COL_EMP_TEL));
				item.setUserId(Tools.getString(cursor, COL_EMP_USERID));
			}
			cursor.close();
		}
		return item;
	}

	public static String queryEmpNameByUserId(String userId) {
		// Reads only the name column and takes the first matching row; moveToFirst is false on an
		// empty result, so null is returned.
		Cursor cursor = mDbInstance.query(TB_EMPLOYEE,
				new String[] { COL_EMP_NAME }, COL_EMP_USERID + "=?",
				new String[] { userId }, null, null, null);
		String empName = null;
		if (cursor != null && cursor.moveToFirst()) {
			empName = Tools.getString(cursor, COL_EMP_NAME);
		}
		if (cursor != null)
			cursor.close();
		return empName;
	}

	/**
	 * 按姓名模糊查询联系人
	 */
	public static List<AddressItem> searchByPersonName(String name) {
		// Declared as AddressItem, so the list holds AddressEmp objects through their parent type.
		List<AddressItem> list = new ArrayList<AddressItem>();
		// The name is wrapped in % on both sides, so "li" matches any name containing li; % or _
		// typed by the user also act as LIKE wildcards.
		Cursor cursor = mDbInstance.rawQuery("select id, user_id, person_name, email, tel, mobile, headship, ext1"
				+ " from employee where person_name like ?",
				new String[] { "%" + name + "%" });
		if (cursor != null) {
			AddressEmp item;
			while (cursor.moveToNext()) {
				item = new AddressEmp();
				item.setId(Tools.getString(cursor, COL_EMP_ID));
				item.setName(Tools.getString(cursor, COL_EMP_NAME));
				item.setEmail(Tools.getString(cursor, COL_EMP_EMAIL));
				item.setHeadship(Tools.getString(cursor, COL_EMP_HEADSHIP));
				item.setMobile(Tools.getString(cursor, COL_EMP_MOBILE));
				item.setOrgPath(Tools.getString(cursor, COL_EMP_ORGPATH));
				item.setTel(Tools.getString(cursor, COL_EMP_TEL));
				item.setUserId(Tools.getString(cursor, COL_EMP_USERID));
				list.add(item);
			}
			cursor.close();
		}
		return list;
	}

	/***************************** 5		统计	 ***************************************/

	public static int countDeptEmp(String deptId) {
		int count = 0;
		// count(id) on dept_emp counts membership rows for the department; with no rows the query
		// still returns one row holding 0.
		Cursor cursor = mDbInstance.rawQuery("select count(id) from dept_emp where dept_id=?",
				new String[] { deptId });
		if (cursor != null && cursor.moveToFirst()) {
			count = cursor.getInt(0);
			cursor.close();
		}
		return count;
	}

	/**
	 * 插入联系人
	 */
	public static void insertEmp(List<AddressEmp> empList) {
		// Each employee costs one lookup by user ID before its insert, so a list of n items runs
		// up to 2n statements. Duplicates inside the list itself are skipped too, since earlier
		// inserts are already visible to the lookup.
		for (AddressEmp emp : empList) {
			// 只插入库中尚不存在的联系人
			if (queryEmpByUserId(emp.getUserId()) == null) {
				// Writes all fifteen columns from toContentValues, ID included.
				mDbInstance.insert(TB_EMPLOYEE, null, emp.toContentValues());
			}
		}
	}

}
