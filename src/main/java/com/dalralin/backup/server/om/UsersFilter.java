/*
 * Holds user-search criteria and turns them into SQL fragments: getFilterString builds a condition
 * from whichever criteria are set, and getOrderByString builds a sort clause. Username and email
 * take part whenever they are non-null, while each boolean criterion takes part only when its
 * paired use flag is true. The boolean criteria test single bits of UserPeer.FLAGS_COL through
 * getFlagFilterString. All literal SQL text comes from stringTable, which mapTK fills once at
 * class load through decode.
 */
package com.dalralin.backup.server.om;

import java.io.Serializable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class UsersFilter implements Serializable {
    private String username = null;
	private String email = null;
	private Boolean enabled = null;
	/**
	 * Each use* field switches the matching criterion on; the value field beside it is ignored
	 * while the use flag stays false.
	 */
	private Boolean useEnabled = false;
	private Boolean superUser = null;
	private Boolean useSuperUser = false;
	private Boolean canAddHost = null;
	private Boolean useCanAddHost = false;
	private Boolean canAddUser = null;
	private Boolean useCanAddUser = false;
	private Boolean canChangePass = null;
	private Boolean useCanChangePass = false;
	private Boolean mustChangePass = null;
	private Boolean useMustChangePass = false;
	private User user = null;
	private static transient Logger logger = Logger.getLogger(UsersFilter.class.getName());
	
	public UsersFilter() {
	}
	
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}

	public Boolean getEnabled() {
		return enabled;
	}
	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}
	public Boolean getSuperUser() {
		return superUser;
	}
	public void setSuperUser(Boolean superUser) {
		this.superUser = superUser;
	}
	public Boolean getCanAddHost() {
		return canAddHost;
	}
	public void setCanAddHost(Boolean canAddHost) {
		this.canAddHost = canAddHost;
	}
	public Boolean getCanAddUser() {
		return canAddUser;
	}
	public void setCanAddUser(Boolean canAddUser) {
		this.canAddUser = canAddUser;
	}
	public Boolean getCanChangePass() {
		return canChangePass;
	}
	public void setCanChangePass(Boolean canChangePass) {
		this.canChangePass = canChangePass;
	}
	public Boolean getMustChangePass() {
		return mustChangePass;
	}
	public void setMustChangePass(Boolean mustChangePass) {
		this.mustChangePass = mustChangePass;
	}
	
	public static final int ORDER_BY_USER_NAME = 0;
	public static final int ORDER_BY_EMAIL = 1;
	
	public static final int ORDER_ASC = 0;
	public static final int ORDER_DESC = 1;
	
	/**
	 * The defaults sort by username ascending; the expected values are the ORDER_* constants
	 * above.
	 */
	private int orderByCol = ORDER_BY_USER_NAME;
	private int orderByDir = ORDER_ASC;
	
	public int getOrderByCol() {
		return orderByCol;
	}
	public void setOrderByCol(int orderByCol) {
		this.orderByCol = orderByCol;
	}
	public int getOrderByDir() {
		return orderByDir;
	}
	public void setOrderByDir(int orderByDir) {
		this.orderByDir = orderByDir;
	}
	
		
	/**
	 * Appends one clause per active criterion in a fixed order (username, email, enabled,
	 * superUser, canAddHost, canAddUser, canChangePass, mustChangePass). It inserts stringTable[0]
	 * only between clauses, never before the first one. With no criterion set, it returns an empty
	 * string.
	 */
	public String getFilterString() {
		StringBuffer buffer = new StringBuffer("");
		if( username != null ) {
			buffer.append(getUsernameFilterString());
		}
		if( email != null ) {
			if( !buffer.toString().equals("") ) {
				buffer.append(stringTable[0]);
			}
			buffer.append(getEmailFilterString());
		}
		
		// A null use flag throws NullPointerException when it is unboxed here. A true use flag
		// with a null value throws inside getFlagFilterString, because its boolean parameter
		// unboxes the Boolean.
		if(useEnabled) {
			if( !buffer.toString().equals("") ) {
				buffer.append(stringTable[0]);
			}
			buffer.append(getEnabledFilterString());			
		}
		
		if(useSuperUser) {
			if( !buffer.toString().equals("") ) {
				buffer.append(stringTable[0]);
			}
			buffer.append(getSuperUserFilterString());
		}
		
		if(useCanAddHost) {
			if( !buffer.toString().equals("") ) {
				buffer.append(stringTable[0]);
			}
			buffer.append(getCanAddHostFilterString());
		}
		if(useCanAddUser) {
			if( !buffer.toString().equals("") ) {
				buffer.append(stringTable[0]);
			}
			buffer.append(getCanAddUserFilterString());
		}
		if(useCanChangePass) {
			if( !buffer.toString().equals("") ) {
				buffer.append(stringTable[0]);
			}
			buffer.append(getCanChangePassFilterString());
		}
		if(useMustChangePass) {
			if( !buffer.toString().equals("") ) {
				buffer.append(stringTable[0]);
			}
			buffer.append(getMustChangePassFilterString());
		}
		return buffer.toString();
	}
	
	/**
	 * Each boolean criterion maps to one bit of FLAGS_COL: enabled 1, superUser 2, canChangePass
	 * 4, mustChangePass 8, canAddUser 16, canAddHost 32.
	 */
	protected String getMustChangePassFilterString() {
		return getFlagFilterString(UserPeer.FLAGS_COL,8,mustChangePass);
	}

	protected String getCanChangePassFilterString() {
		return getFlagFilterString(UserPeer.FLAGS_COL,4,canChangePass);
	}
	
	protected String getCanAddUserFilterString() {
		return getFlagFilterString(UserPeer.FLAGS_COL,16,canAddUser);
	}

	protected String getCanAddHostFilterString() {
		return getFlagFilterString(UserPeer.FLAGS_COL,32,canAddHost);
	}

	protected String getSuperUserFilterString() {
		return getFlagFilterString(UserPeer.FLAGS_COL,2,superUser);
	}

	protected String getEnabledFilterString() {
		return getFlagFilterString(UserPeer.FLAGS_COL,1,enabled);
	}



	/**
	 * Upper-cases the email and passes it through escapeSql, which doubles single quotes. It then
	 * places the column and the value between stringTable[5], [6] and [4]. The email must be
	 * non-null, which getFilterString checks before calling.
	 */
	protected String getEmailFilterString() {
		StringBuffer buffer = new StringBuffer(stringTable[5]);
		buffer.append(UserPeer.EMAIL_ADDRESS_COL)
		.append(stringTable[6])
		.append(StringEscapeUtils.escapeSql(email.toUpperCase()))
		.append(stringTable[4]);
		return buffer.toString();
	}
	
	/**
	 * Builds the same shape as getEmailFilterString but for USERNAME_COL. It is declared to return
	 * Object, which StringBuffer.append accepts through toString.
	 */
	private Object getUsernameFilterString() {
		StringBuffer buffer = new StringBuffer(stringTable[5]);
		buffer.append(UserPeer.USERNAME_COL)
		.append(stringTable[6])
		.append(StringEscapeUtils.escapeSql(username.toUpperCase()))
		.append(stringTable[4]);
		return buffer.toString();
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	

	/**
	 * Produces stringTable[8], then the column, a space, and stringTable[9] for ORDER_DESC or
	 * stringTable[7] for any other direction value. An orderByCol that matches neither constant
	 * leaves col null, and StringBuffer appends that as the text null.
	 */
	public String getOrderByString() {
		StringBuffer buffer = new StringBuffer(stringTable[8]);
		String col = null;
		switch( this.orderByCol ) {
			case ORDER_BY_USER_NAME:
				col = UserPeer.USERNAME_COL;
				break;
			case ORDER_BY_EMAIL:
				col = UserPeer.EMAIL_ADDRESS_COL;
				break;
		}
		buffer.append(col).append(" ")
				.append(this.orderByDir == ORDER_DESC ? stringTable[9] : stringTable[7]);
		
		return buffer.toString();
	}


    /*
        Utility Functions
     */
	 protected String getFlagFilterString(String column, int bit, boolean flag)
    {
        StringBuffer buffer = new StringBuffer("");
        // The empty appends add nothing. The result is stringTable[3], the column, the bit number
        // in decimal, then stringTable[1] when flag is true or stringTable[2] when it is false.
        // For example, mustChangePass true gives stringTable[3] + FLAGS_COL + "8" +
        // stringTable[1].
        buffer.append(stringTable[3]).append(column).append("");
        buffer.append(bit).append("");
        if(flag)
            buffer.append(stringTable[1]);
        else
            buffer.append(stringTable[2]);
        return buffer.toString();
    }
    
    

	public Boolean useEnabled() {
		return useEnabled;
	}
	/**
	 * The setUse* setters should receive non-null values, because getFilterString unboxes each use
	 * flag in its if test.
	 */
	public void setUseEnabled(Boolean useEnabled) {
		this.useEnabled = useEnabled;
	}
	
	public Boolean useSuperUser() {
		return useSuperUser;
	}
	public void setUseSuperUser(Boolean useSuperUser) {
		this.useSuperUser = useSuperUser;
	}
	
	public Boolean useCanAddHost() {
		return useCanAddHost;
	}
	public void setUseCanAddHost(Boolean useCanAddHost) {
		this.useCanAddHost = useCanAddHost;
	}
	public Boolean useCanAddUser() {
		return useCanAddUser;
	}
	public void setUseCanAddUser(Boolean useCanAddUser) {
		this.useCanAddUser = useCanAddUser;
	}
	public Boolean useCanChangePass() {
		return useCanChangePass;
	}
	public void setUseCanChangePass(Boolean useCanChangePass) {
		this.useCanChangePass = useCanChangePass;
	}
	public Boolean useMustChangePass() {
		return useMustChangePass;
	}
	public void setUseMustChangePass(Boolean useMustChangePass) {
		this.useMustChangePass = useMustChangePass;
	}

	public static final long serialVersionUID = 1L;

	/**
	 * Built during class initialisation. Every SQL builder above indexes into it, so entries 0
	 * through 9 must all be filled.
	 */
	private static final String[] stringTable = mapTK();

	private static String[] mapTK() {
		String[] aString = new String[10];

		aString[0] = decode("");
		aString[1] = decode("");
		aString[2] = decode("");
		aString[3] = decode("");
		aString[4] = decode("");
		aString[5] = decode("");
		aString[6] = decode("");
		aString[7] = decode("");
		aString[8] = decode("");
		aString[9] = decode("");
		return aString;
	}

	// Strings are stored XOR-masked with a repeating five-value pattern
	private static String decode(String encoded) {
		// toCharArray yields a fresh array, so the loop rewrites it in place. The mask is chosen
		// by the character's index modulo five, and the result is interned so equal strings share
		// one instance.
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 5) {
				case 0:
					mask = 20;
					break;
				case 1:
					mask = 42;
					break;
				case 2:
					mask = 1;
					break;
				case 3:
					mask = 90;
					break;
				default:
					mask = 34;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}
    
}
