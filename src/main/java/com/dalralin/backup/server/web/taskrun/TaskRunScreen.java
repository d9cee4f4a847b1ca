/*
 * Builds the template values for a screen that lists task runs and lets the user filter them.
 * loadScreen runs the request setup and then populateDefaults, which loads the user's saved
 * TaskRunFilter from preferences into the filter field before building the select boxes for host,
 * run state, period, task type, cluster node, ordering, refresh interval and page size. Each box
 * is put into templateValues under its own name. A box is preselected from the saved filter when
 * one exists, and otherwise from a default. Request parameters that are already present take
 * precedence over values copied from the saved filter. Every label and key comes from a static
 * string table that is built when the class is initialized.
 */
package com.dalralin.backup.server.web.taskrun;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRunFilter;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.properties.validation.DefaultResultsPerPageConfigOptionValidator;
import com.dalralin.backup.server.web.BackupRequest;
import com.dalralin.backup.server.web.ScreenDefaults;
import com.dalralin.backup.server.web.screens.common.BackupScreenBase;
import com.dalralin.backup.server.web.util.FormUtil;
import com.dalralin.util.DateFormats;
import com.dalralin.util.om.Records;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.SelectBox;
import com.dalralin.util.web.util.SelectOption;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

/**
 * Subclasses can change the defaults and options through the protected hooks getDefaultState,
 * getTaskTypeNames and addCustomBoxes, without rewriting the box builders.
 */
public class TaskRunScreen extends BackupScreenBase {

	/**
	 * Methods below read entries by position, up to index 79, and the table's 80 entries cover
	 * that. Inserting or reordering entries shifts every index that the methods rely on.
	 */
	private static final String[] strings =
	{
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))
	};

	private static Logger logger = Logger.getLogger(TaskRunScreen.class.getName());
	public static final String screenName = decode(toChars(""));
	public static final String screenType = decode(toChars(""));
	public static final String tabKey = decode(toChars(""));
	public static final String[] extraKeys = new String[]{decode(toChars("")), decode(toChars("")), decode(toChars(""))};
	public static final String[] baseKeys = new String[]{
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars(""))};
	/**
	 * ArrayUtils.addAll returns a new array with the three extraKeys first, followed by the
	 * baseKeys. addTaskTypeBox sorts this shared array in place, so after the first load its order
	 * is alphabetical.
	 */
	public static final String[] allKeys = (String[]) ArrayUtils.addAll(extraKeys, baseKeys);
	/**
	 * Null until loadFilter runs, and null again after recycle. Null means no saved filter exists,
	 * and every box then falls back to its default selection.
	 */
	protected TaskRunFilter filter;

	@Override
	public String getName()
	{
		return screenName;
	}

	

	@Override
	public String getPageType()
	{
		return pageType;
	}

	@Override
	public void recycle() throws Exception{
		super.recycle();
		// Cleared so that a reused instance does not preselect boxes from the previous user's
		// saved filter.
		this.filter = null;
	}

	@Override
	public void initFromRequest(BackupRequest rn) throws WebException, InvalidUserException {
		super.initFromRequest(rn);
		// Assigned after the base initialization, so that getPageType reports this screen's type.
		pageType = screenType;
	}

	@Override
	public void loadScreen(BackupRequest rn) throws WebException, InvalidUserException {
		this.initFromRequest(rn);
		this.populateDefaults();
	}

	protected void populateDefaults() throws WebException {
		// loadFilter must come first: it sets the filter field and then builds every box that
		// depends on it.
		loadFilter();
		addRefreshIntervalBox();
		createWorkerClient();
		// Fixed key/value pairs for the template, with both the key and the value taken from the
		// string table.
		templateValues.put(strings[20], strings[32]);
		templateValues.put(strings[19], strings[23]);
		templateValues.put(strings[17], strings[24]);
		templateValues.put(strings[21], strings[14]);
		templateValues.put(strings[28], strings[30]);
		templateValues.put(strings[26], strings[18]);
		templateValues.put(strings[16], strings[29]);
		templateValues.put(strings[31], strings[22]);
		templateValues.put(strings[27], strings[15]);
		Calendar cal = Calendar.getInstance();
		TimeZone tz = cal.getTimeZone();
		templateValues.put(strings[33], cal);
		// inDaylightTime picks the daylight or the standard short name for the current instant, so
		// the label follows the season.
		templateValues.put(strings[25], tz.getDisplayName(tz.inDaylightTime(cal.getTime()), TimeZone.SHORT));
	}

	/**
	 * Builds the results-per-page select box and stores it in templateValues under that box's
	 * name.
	 */
	protected void createWorkerClient() {


		SelectBox recordSizeBox = new SelectBox(strings[62]);
		int[] valid_results_per_page_values = DefaultResultsPerPageConfigOptionValidator.VALID_RESULTS_PER_PAGE_VALUES;
		for(int i = 0; i < valid_results_per_page_values.length; i++){
			// Only values strictly between 0 and 100 are offered. A valid value of 100 or more
			// would be left out of the box.
			if(valid_results_per_page_values[i] < 100 && valid_results_per_page_values[i] > 0){
				recordSizeBox.add(new SelectOption(valid_results_per_page_values[i], valid_results_per_page_values[i] + ""));
			}
		}
		// The preference key is a table prefix, then the screen name, then the box name. The
		// fallback comes from a system property through Integer.getInteger, which yields 10 when
		// that property is missing or is not a number.
		int currentSize = preferences.getInt(strings[23] + getName()+strings[62], Integer.getInteger(strings[61], 10).intValue());
		recordSizeBox.setSelected(currentSize);
		templateValues.put(recordSizeBox.getName(), recordSizeBox);
	}

	/**
	 * The option values 0 to 5 are the column codes stored in the filter. The display order
	 * differs from their numeric order, and 0 is selected when no filter was saved.
	 */
	protected void addOrderByBoxes() {
		SelectBox orderBySel = new SelectBox(strings[40]);
		orderBySel.add(new SelectOption(2, strings[39]));
		orderBySel.add(new SelectOption(3, strings[36]));
		orderBySel.add(new SelectOption(5, strings[34]));
		orderBySel.add(new SelectOption(1, strings[37]));
		orderBySel.add(new SelectOption(0, strings[35]));
		orderBySel.add(new SelectOption(4, strings[41]));
		if (filter != null)
		{
			orderBySel.setSelected(filter.getOrderByCol());
		}else{
			orderBySel.setSelected(0);
		}
		templateValues.put(orderBySel.getName(), orderBySel);
		SelectBox sortSel = new SelectBox(strings[42]);
		sortSel.add(new SelectOption(1, strings[43]));
		sortSel.add(new SelectOption(0, strings[38]));
		if (filter != null){
			sortSel.setSelected(filter.getOrderByDir());
		}else{
			sortSel.setSelected(0);
		}
		templateValues.put(sortSel.getName(), sortSel);


	}

	protected void loadFilter() throws WebException {
		// Saved per screen under the screen name plus a suffix. A stored object of another type
		// makes this cast throw ClassCastException.
		filter = (TaskRunFilter) preferences.getObject(getName() + strings[1]);
		// The user's refresh setting is copied into the parameters as the text of a boolean.
		params.setString(strings[3], currentUser.getTaskHistoryRefreshEnabled()+"");

		// The saved host name is used only when the request did not already carry one, so a value
		// from the request wins.
		if(filter != null && filter.useHostNameFilter() && !params.containsKey(strings[0])){
			params.setString(strings[0], filter.getHostName());
		}
		addHostBox();
		addTaskRunStateBox();

		addPeriodTypeBox();
		addTaskTypeBox();
		addCustomBoxes();
		// The cluster node box is added only on a control server or a cluster member, so other
		// servers never show it.
		if(BUServer.isControlServer() || BUServer.isClusterMember()){
			addClusterNodeBox();
		}
		addOrderByBoxes();
		if(filter != null && filter.useRunByFilter() && !params.containsKey(strings[2])){
			params.setString(strings[2], filter.getRunBy());
		}
	}

	protected void addHostBox() throws WebException {	
		Records records = null;
		try {
			if(currentUser.isSuperUser()){
				// Superusers get every host, ordered by host name. Other users get only the hosts
				// tied to their user ID. Both calls fetch at most 99999 records, starting at
				// offset 0.
				records = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetAllOrderByHostName(0, 99999);
			}else{
				records = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetAllByUser(
						currentUser.getUserID(), 0, 99999);
			}

		} catch (OMException e) {
			// Storage failures stop the screen with a WebException. A not-found result is only
			// logged, and records is then handed to makeSelectBox as null.
			throw new WebException(strings[77], e);
		} catch (OMNotFoundException e) {
			if(logger.isDebugEnabled()){
				logger.debug(strings[79]);
			}
		}
		
		SelectBox sb = FormUtil.makeSelectBox(request, records, strings[76]);
		// The inserted option has an empty value and sits at position 0. It is the selection
		// whenever no host ID filter applies.
		sb.add(0, new SelectOption("", strings[78]));
		if(filter != null){
			if(filter.useHostIDFilter()){
				// The host ID is compared as a string, matching the option values that
				// makeSelectBox builds from the records.
				sb.setSelected(filter.getHostID().toString());
			}else{
				sb.setSelected("");
			}

		}else{
			sb.setSelected("");
		}
		templateValues.put(sb.getName(), sb);
	}
	protected void addCustomBoxes() throws WebException{

	}

	protected void addClusterNodeBox() throws WebException{

		Records records = null;
		try {
			// Requests every node of the worker server type, with no upper bound on the count.
			records = PeerClientFactory.getPeerClientFactory().getClusterNodePeerClient().doGetAllByServerType(ServerType.WORKER_SERVER, 0, Integer.MAX_VALUE);
		} catch (OMException e) {
			throw new WebException(strings[56], e);
		} catch (OMNotFoundException e) {
			if(logger.isDebugEnabled()){
				logger.debug(strings[59]);
			}
		}
		
		SelectBox sb = FormUtil.makeSelectBox(request, records, strings[60]);
		// The blank first option's label combines two table strings around the worker type's short
		// name.
		sb.add(0, new SelectOption("", strings[57]+ServerType.WORKER_SERVER.getShortName()+strings[58]));
		if(filter != null){
			if(filter.useClusterNodeIDFilter()){
				sb.setSelected(filter.getClusterNodeID().toString());
			}else{
				sb.setSelected("");
			}

		}else{
			sb.setSelected("");
		}
		templateValues.put(sb.getName(), sb);

	}

	protected void addPeriodTypeBox() {

		SelectBox periodSelector = new SelectBox(strings[75]);
		// -9 is the value selected when no period filter applies.
		periodSelector.add(new SelectOption(-9, strings[67]));
		periodSelector.add(new SelectOption(1, strings[73]));
		periodSelector.add(new SelectOption(2, strings[64]));
		periodSelector.add(new SelectOption(3, strings[71]));
		periodSelector.add(new SelectOption(4, strings[69]));
		periodSelector.add(new SelectOption(5, strings[72]));
		periodSelector.add(new SelectOption(6, strings[65]));
		periodSelector.add(new SelectOption(7, strings[63]));
		if (filter != null){
			if(filter.usePeriodTypeFilter()){
				periodSelector.setSelected(filter.getPeriodType());
				
				// Only period type 7 uses from and to dates. These are written into the parameters
				// only where the request lacks them.
				if(filter.getPeriodType() == 7){
					FastDateFormat dateFormat = DateFormats.getFormat(strings[66], TimeZone.getDefault(), Locale.getDefault());
					if(filter.getFromDate() != null && !params.containsKey(strings[68])){
					
							params.setString(strings[68], dateFormat.format(filter.getFromDate()));
					}
					if(filter.getToDate() != null && !params.containsKey(strings[74])){
						
							params.setString(strings[74], dateFormat.format(filter.getToDate()));
					}
				}
			}else{
				periodSelector.setSelected(-9);
			}	
			
		}else{
			periodSelector.setSelected(-9);
		}

	
		templateValues.put(strings[70], "");
		templateValues.put(periodSelector.getName(), periodSelector);
		// Runs after the period box because it reads the same saved filter to preselect the hour
		// and minute boxes.
		addDateTimeBoxes();
	}

	protected void addDateTimeBoxes(){
		String dateFmt = "";
		String timeFmt = "";
		FastDateFormat hourFormat = DateFormats.getFormat(dateFmt, TimeZone.getDefault(), Locale.getDefault());
		FastDateFormat minuteFormat = DateFormats.getFormat(timeFmt, TimeZone.getDefault(), Locale.getDefault());

		SelectBox sbStartHour = FormUtil.makeHourSelectBox(strings[13], false);
		SelectBox sbStartMin = FormUtil.makeMinuteSelectBox(strings[8], 0, 59, strings[7]);
		SelectBox sbEndHour = FormUtil.makeHourSelectBox(strings[9], false);
		SelectBox sbEndMin = FormUtil.makeMinuteSelectBox(strings[11], 0, 59, strings[7]);
		// Same condition as the period type 7 case in addPeriodTypeBox. The boxes are preselected
		// by formatting the filter's from and to dates.
		if (filter != null && filter.usePeriodTypeFilter() && (filter.getPeriodType() == 7)){

			if(filter.getFromDate() != null){
				sbStartHour.setSelected(hourFormat.format(filter.getFromDate()));
				sbStartMin.setSelected(minuteFormat.format(filter.getFromDate()));

			}
			if(filter.getToDate() != null){
				sbEndHour.setSelected(hourFormat.format(filter.getToDate()));
				sbEndMin.setSelected(minuteFormat.format(filter.getToDate()));
			}

		}else{
			// Without a saved period type 7, the start boxes are left blank and the end boxes are
			// preset from the table.
			sbStartHour.setSelected("");
			sbStartMin.setSelected("");

			sbEndHour.setSelected(strings[10]);
			sbEndMin.setSelected(strings[12]);
		}


		templateValues.put(sbStartHour.getName(), sbStartHour);
		templateValues.put(sbStartMin.getName(), sbStartMin);
		templateValues.put(sbEndHour.getName(), sbEndHour);
		templateValues.put(sbEndMin.getName(), sbEndMin);
	}
	
	/**
	 * Used only when there is no saved filter at all. A saved filter without a state filter
	 * selects -9 whatever a subclass returns here.
	 */
	protected int getDefaultState(){
		return -9;
	}

	protected void addTaskRunStateBox() {
		SelectBox sel = new SelectBox(strings[45]);
		sel.add(new SelectOption(-9, strings[48]));
		sel.add(new SelectOption(1, strings[46]));
		sel.add(new SelectOption(0, strings[50]));
		sel.add(new SelectOption(2, strings[47]));
		sel.add(new SelectOption(4, strings[49]));
		sel.add(new SelectOption(-1, strings[44]));


		if (filter != null)
		{
			if(filter.useTaskRunStateFilter()){
				// Only the first state in the filter's array is shown. An empty array would throw
				// ArrayIndexOutOfBoundsException.
				sel.setSelected(filter.getTaskRunStates()[0]);
			}else{
				sel.setSelected(-9);
			}

		}else{
			sel.setSelected(getDefaultState());
		}
		templateValues.put(sel.getName(), sel);
	}
	
	protected String[] getTaskTypeNames(){
		return allKeys;
	}

	protected void addTaskTypeBox() {
		SelectBox sel = new SelectBox(strings[4]);
		// This leading option's value is also the selection when no task type filter applies.
		sel.add(new SelectOption(strings[6], strings[5]));
		String[] backupTypes = getTaskTypeNames();
		// Sorts the returned array itself rather than a copy. With the default getTaskTypeNames,
		// that array is the shared allKeys.
		Arrays.sort(backupTypes);
		for(int i = 0; i < backupTypes.length; i++){
			sel.add(new SelectOption(backupTypes[i], backupTypes[i]));
		}
		if (filter != null){
			if(filter.useTaskTypeFilter()){
				// Only the first saved task type is shown in the box.
				sel.setSelected(filter.getTaskTypes()[0]);
			}else{
				sel.setSelected(strings[6]);
			}
		}else{
			sel.setSelected(strings[6]);
		}
		templateValues.put(sel.getName(), sel);
	}

	protected void addRefreshIntervalBox(){

		SelectBox refreshBox = new SelectBox(strings[51]);

		int userTimeInterval = preferences.getInt(getName()+strings[55], ScreenDefaults.getInt(ScreenDefaults.REFRESH_INTERVAL));
		// Writing the value back stores the ScreenDefaults value under this screen's key the first
		// time the screen is loaded.
		preferences.setInt(getName() + strings[55], userTimeInterval);
		refreshBox.add(new SelectOption(Integer.MIN_VALUE, strings[52]));
		refreshBox.add(new SelectOption(30000, strings[53]));
		refreshBox.add(new SelectOption(40000, strings[54]));
		refreshBox.setSelected(userTimeInterval);
		templateValues.put(refreshBox.getName(), refreshBox);

	}
	
	
	public static boolean renderOnce = false;

	// Single-character strings carry an extra mask on their only character
	private static char[] toChars(String s) {
		char[] cs = s.toCharArray();
		if (cs.length == 1) {
			cs[0] ^= 0x45;
		}
		return cs;
	}

	// XORs every character with a key that repeats every five positions
	private static String decode(char[] cs) {
		for (int i = 0; i < cs.length; i++) {
			int key;
			// The key depends on the position modulo 5. For example, index 7 gives 7 % 5 = 2,
			// which selects key 63.
			switch (i % 5) {
				case 0:
					key = 26;
					break;
				case 1:
					key = 5;
					break;
				case 2:
					key = 63;
					break;
				case 3:
					key = 7;
					break;
				default:
					key = 69;
					break;
			}
			// Changes the passed array in place, then builds the result from it.
			cs[i] = (char) (cs[i] ^ key);
		}
		// intern returns the pooled instance, so equal decoded strings share one object.
		return new String(cs).intern();
	}
}
