/*
 * Reacts to persistence change messages. The constructor looks up the Persistence bean and hands
 * it to the shared NotificationServiceUtil, start reads the compliance switch and subscribes this
 * object to "PersistenceTopic", and onMessage then handles each OperationInfo. A data object with
 * table names takes the add/update path: compliance tracking, data recording, search indexing and,
 * outside asset builds, workflow bridge hooks chosen by table name, plus syncing of the default
 * guest/administrator password flags. A data object without table names takes the delete path,
 * which walks its rows with operation index 3 one at a time. The inner Synchronizer makes
 * updateNotificationData calls from different threads run one at a time, using monitor, tempList
 * and isPreviousTransactionCompleted.
 */
package com.adventnet.servicedesk.asset.notification;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.OperationInfo;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.recorder.DataRecorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.transaction.Synchronization;

public class NotificationService
    implements NotificationServiceMBean, MessageListener {

    private Logger logger = Logger.getLogger(NotificationService.class.getName());
    /**
     * Matched as a substring of the current thread name; a match makes onMessage pass isScanThread
     * as true to updateModifiedDetails.
     */
    private String threadName = "WorkerThread-Asset";
    /**
     * Set once by init, and its null check is what stops init from repeating the lookup.
     */
    private Persistence proxy = null;
    /**
     * Shared helper that receives proxy in init and does the compliance, list view, timer and
     * purchase request history work.
     */
    private NotificationServiceUtil utilObj = null;
    /**
     * Starts true but is overwritten in start, and it gates every updateModifiedDetails call made
     * from onMessage.
     */
    private boolean isComplianceCalculationEnabled = true;
    /**
     * False from the moment a Synchronizer claims the single processing slot until afterCompletion
     * on that thread releases it.
     */
    private boolean isPreviousTransactionCompleted = true;
    /**
     * A deleted row whose original table name equals this or poTableAlias triggers
     * updatePurchaseRequestHistory.
     */
    private String poTableName = "PRPOAssociation";
    private String poTableAlias = "purchase_orders";
    /**
     * Lock held for the whole wait-and-claim step in Synchronizer.beforeCompletion.
     */
    private Object monitor = new Object();
    /**
     * Holds the name of the thread that owns the processing slot; a thread already listed here
     * skips the wait in beforeCompletion.
     */
    private List tempList = new ArrayList();
	
	public NotificationService() {
		logger.log(Level.INFO,"Inside Notification Service constructor ");
		try {
			// Lookup failures are printed and rethrown, so no service is built without its persistence.
			init();
		} catch (Exception ex) {
			ex.printStackTrace();
			// Keeps the original exception as the cause, so the lookup failure stays visible in
			// the RuntimeException.
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

    /**
     * Runs only once while proxy is unset. A failure here fails the constructor.
     */
    private void init() throws Exception {
        if(proxy == null) {
            proxy  = (Persistence) BeanUtil.lookup("Persistence");
            utilObj = NotificationServiceUtil.getInstance();
            // The helper uses this same Persistence instance.
            utilObj.setPersistenceObject(proxy);
        }
    }

    /**
     * The compliance switch is read once here, before subscribing, so the first message already
     * sees the real value; a later change to the setting is not picked up until start runs again.
     */
    @Override
    public void start() {

        logger.log(Level.INFO, "Inside Notification Service");
        try {
            isComplianceCalculationEnabled = ComplianceCalculationUtil.getInstance().getComplianceCalculationStatus();
			logger.log(Level.INFO,"=========================================================================================");
			logger.log(Level.INFO,"*AUTOMATIC SOFTWARE COMPLIANCE CALCULATION* : "+isComplianceCalculationEnabled);
			logger.log(Level.INFO,"=========================================================================================");
        	registerListener();
        } catch (Exception exp) {
            exp.printStackTrace();
            throw new RuntimeException(exp.getMessage(), exp);
        }
    }

    /**
     * These lifecycle methods only log; stopping does not unsubscribe the listener.
     */
    @Override
    public void stop() {
		logger.log(Level.INFO,"Inside stopService");
    }

    @Override
    public void create(DataObject serviceDO) {
		logger.log(Level.INFO,"Inside createService");
    }

    @Override
    public void destory() {
		logger.log(Level.INFO,"Inside destoryService");
    }

    /**
     * Every subscribe failure is rethrown as a RuntimeException, which start wraps again, so a
     * failed subscription fails start.
     */
    private void registerListener() throws NamingException {
        try{
        	Messenger.subscribe("PersistenceTopic", this, true, null);
        } catch (Exception exp) {
            exp.printStackTrace();
            throw new RuntimeException(exp.getMessage(), exp);
        }
    }

    /**
     * Handles one change message, choosing the add/update path or the delete path by whether the
     * data object reports any table names.
     */
    public void onMessage(Object message) {
        try {
            boolean isScanThread = false;
            // For example, a thread named "WorkerThread-Asset-3" contains the marker at index 0,
            // so its changes are flagged as scan changes.
            if (Thread.currentThread().getName().indexOf(threadName) >= 0) {
                isScanThread = true;
            }
			
            // A message that is not an OperationInfo throws ClassCastException here, which the
            // final catch rethrows.
            OperationInfo notificationOInfo = (OperationInfo) message;
			DataObject dObj = notificationOInfo.getDataObject();
			// Messages with no data object or no operations are ignored completely.
			if (dObj != null && !dObj.getOperations().isEmpty())
			{
				List involvedTables = dObj.getTableNames();		// involvedTables will be empty in case of a delete action
                if(involvedTables.size() > 0)
                {
                    if(isComplianceCalculationEnabled){
                        // The whole data object is passed here; the row, operation list and site
                        // id stay null because they are only used on the delete path.
                        utilObj.updateModifiedDetails(dObj, involvedTables, null, null, isScanThread, null);
                    }
                    DataRecorder.getInstance().recordModifiedZRData(dObj, null, ZRMEHandlerConstant.OPERATION_UPDATE);
                    // Asset builds index every changed object. Other builds skip objects whose
                    // RequestNotification row has IS_SYSTEM_NOTIFICATION set.
                    if(ServiceDeskUtil.getInstance().isAssetBuild()) {
                	  LuceneIndexUtil.getInstance().addToIndexRecord(dObj);
                    }
                    if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
					if(dObj.containsTable("RequestNotification")){
					Row woNotificationRow=dObj.getRow("RequestNotification");
					// The value is unboxed, so a null flag throws NullPointerException, which ends
					// handling of this message through the final catch.
					boolean isSystemNotification = ( Boolean )woNotificationRow.get("IS_SYSTEM_NOTIFICATION");
					if(!isSystemNotification){
						LuceneIndexUtil.getInstance().addToIndexRecord(dObj);
					}
					}else{
						LuceneIndexUtil.getInstance().addToIndexRecord(dObj);
					}
					// The bridge is loaded by class name and a new instance is made for each
					// message; if loading fails, the exception ends the handler.
					AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
					 sdpBridge.workOrderAssessment( dObj );
					 sdpBridge.unmarkFCRStatus( dObj );
					 // Each definition table is paired with a field key, its id column and its
					 // name column. A data object holding several of these tables gets one call
					 // for each.
					 if(involvedTables.contains("CategoryDefinition")) {
						 sdpBridge.checkAndHandleInactiveFieldForWF("category",dObj,"CategoryDefinition","CATEGORYID","CATEGORYNAME");
					}
					 if(involvedTables.contains("SubCategoryDefinition")) {
						 sdpBridge.checkAndHandleInactiveFieldForWF("subcategory",dObj,"SubCategoryDefinition","SUBCATEGORYID","NAME");
					}
					 if(involvedTables.contains("ImpactDefinition")) {
						 sdpBridge.checkAndHandleInactiveFieldForWF("impact",dObj,"ImpactDefinition","IMPACTID","NAME");
					}
					 if(involvedTables.contains("UrgencyDefinition")) {
						 sdpBridge.checkAndHandleInactiveFieldForWF("urgency",dObj,"UrgencyDefinition","URGENCYID","NAME");
					}
					 if(involvedTables.contains("PriorityDefinition")) {
						 sdpBridge.checkAndHandleInactiveFieldForWF("priority",dObj,"PriorityDefinition","PRIORITYID","PRIORITYNAME");
					}
					 if(involvedTables.contains("ChangeTypeDefinition")) {
						 sdpBridge.checkAndHandleInactiveFieldForWF("change_type",dObj,"ChangeTypeDefinition","CHANGETYPEID","NAME");
					}
					 if(involvedTables.contains("Change_ClosureCode")) {
						 sdpBridge.checkAndHandleInactiveFieldForWF("change_closure_code",dObj,"Change_ClosureCode","ID","NAME");
					}
					 if(involvedTables.contains("SDOrganization")) {
						 sdpBridge.checkAndHandleInactiveFieldForWF("site",dObj,"SDOrganization","ORG_ID","NAME");
					}
					 if(involvedTables.contains("QueueDefinition")) {
						 sdpBridge.checkAndHandleInactiveFieldForWF("support_group",dObj,"QueueDefinition","QUEUEID","QUEUENAME");
					}
					 if(involvedTables.contains("ItemDefinition")) {
						 sdpBridge.checkAndHandleInactiveFieldForWF("item",dObj,"ItemDefinition","ITEMID","NAME");
					}
					 if(involvedTables.contains("RiskDefinition")) {
						 sdpBridge.checkAndHandleInactiveFieldForWF("risk",dObj,"RiskDefinition","RISKID","NAME");
					}
					 if(involvedTables.contains("ReasonForChangeDetails")) {
						 sdpBridge.checkAndHandleInactiveFieldForWF("reason_for_change",dObj,"ReasonForChangeDetails","ID","NAME");
					}
					 if(involvedTables.contains("ServiceDefinition")) {
						 sdpBridge.checkAndHandleInactiveFieldForWF("service_category",dObj,"ServiceDefinition","SERVICEID","NAME");
					}
					 if(involvedTables.contains("Change_StageDefinition")) {
						 sdpBridge.checkAndHandleInactiveFieldForWF("change_stage",dObj,"Change_StageDefinition","WFSTAGEID","NAME");
					}
					 if(involvedTables.contains("ChangeTemplate")) {
						 sdpBridge.checkAndHandleInactiveFieldForWF("change_template",dObj,"ChangeTemplate","TEMPLATEID","NAME");
					}
					 if(involvedTables.contains("ClosureCode")) {
						 sdpBridge.checkAndHandleInactiveFieldForWF("closure_code",dObj,"ClosureCode","CLOSURECODEID","CLOSURECODENAME");
					}
					 
					 // Only work order, change, purchase order and purchase request changes reach
					 // the bridge's notification deletion.
					 if(involvedTables.contains("WorkOrder") || involvedTables.contains("ChangeDetails") || involvedTables.contains("PurchaseOrder") || involvedTables.contains("PurchaseRequest")) {
						 sdpBridge.deleteZiaNotification(dObj);
					}
					
					 // Any of these nine tables triggers a refresh of the pending approvals count
					 // cache.
					 if(involvedTables.contains("WorkOrder") || involvedTables.contains("WorkOrderHistory") || involvedTables.contains("WorkOrderStates") || involvedTables.contains("ReleaseDetails") || involvedTables.contains("ReleaseHistory") || involvedTables.contains("ChangeDetails") || involvedTables.contains("ChangeHistory") || involvedTables.contains("PurchaseOrder") || involvedTables.contains("PurchaseRequest")) {
						 sdpBridge.updatePendingApprovalsCountCache(dObj);
					}

				}
				// Runs in every build. The else-if chain gives precedence to the password tables:
				// AaaLogin is checked only when neither password table is present, and
				// PasswordInfo only when neither password table nor AaaLogin is present.
				if(involvedTables.contains("currentPass") || (involvedTables.contains("AaaPassword")))
				{
					List operations = dObj.getOperations();
					for(Object obj : operations) 
                    {
                    	ActionInfo actinfo = (ActionInfo) obj;
                    	Row involvedRow = actinfo.getValue();
                    	// Several operations can target AaaPassword, and the check below runs once
                    	// for each of them.
                    	if(involvedRow.getOriginalTableName().equals("AaaPassword"))
                    	{
                    		String loginName = null;
                    		Row passwordRow = null;
                    		// With operation index 2, the login is resolved from the currentPass
                    		// row's PASSWORD_ID. With index 1, both the login name and the
                    		// password row come from this data object.
                    		if(involvedRow.getOperationIndex()==2)
                    		{
                    			if(dObj.containsTable("currentPass")){
                    				passwordRow = dObj.getFirstRow("currentPass");
                    				loginName = ServiceDeskUtil.getInstance().getLogiNameFromPasswordId((Long) passwordRow.get("PASSWORD_ID"));
                    			}
                    		}
                    		else if(involvedRow.getOperationIndex()==1)
                    		{
                    			if(dObj.containsTable("AaaLogin"))
                    			{
                    				Row loginRow = dObj.getRow("AaaLogin");
                    				loginName = (String) loginRow.get("NAME");
                    			}
                    			if(dObj.containsTable("AaaPassword"))
                    				passwordRow = dObj.getRow("AaaPassword");
                    		}
                    		
                    		// Both must be known, or the row is skipped with no flag change.
                    		if(loginName != null && passwordRow != null)
                    		{
                    			String passwordFromDb = (String) passwordRow.get("PASSWORD");
                    			String salt = (String) passwordRow.get("SALT");
                    			String algorithm = (String) passwordRow.get("ALGORITHM");
                    			// Hashes the login name itself with the row's salt and algorithm.
                    			// A match means the stored password is still the default. The flag
                    			// and the config value are written only when the state flips, so
                    			// repeated messages do not rewrite the config. Example: the flag
                    			// is true and the stored hash equals the hash of "guest", so the
                    			// flag becomes false and the config is set to "false".
                    			if("guest".equals(loginName))
                    			{
                    				String guestEncPassword = AuthUtil.getEncryptedPassword("guest", salt, algorithm);
                    				if(passwordFromDb.equals(guestEncPassword))
                    				{
                    					if(ServiceDeskUtil.isGuestAccountPasswordChanged)
                    					{
                    						ServiceDeskUtil.isGuestAccountPasswordChanged = false;
                    						GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_GUEST_ACCOUNT_PASSWORD_CHANGED", "SECURITY", "false");
                    					}
                    				}
                    				else if(!ServiceDeskUtil.isGuestAccountPasswordChanged)
                    				{
                    					ServiceDeskUtil.isGuestAccountPasswordChanged = true;
                    					GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_GUEST_ACCOUNT_PASSWORD_CHANGED", "SECURITY", "true");
                    				}
                    			}
                    			else if("administrator".equals(loginName))
                    			{
                    				String adminEncPassword = AuthUtil.getEncryptedPassword("administrator", salt, algorithm);
                    				if(passwordFromDb.equals(adminEncPassword))
                    				{
                    					if(ServiceDeskUtil.isAdministratorAccountPasswordChanged)
                    					{
                    						ServiceDeskUtil.isAdministratorAccountPasswordChanged = false;
                    						GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_ADMINISTRATOR_ACCOUNT_PASSWORD_CHANGED", "SECURITY", "false");
                    					}
                    				}
                    				else if(!ServiceDeskUtil.isAdministratorAccountPasswordChanged)
                    				{
                    					ServiceDeskUtil.isAdministratorAccountPasswordChanged = true;
                    					GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_ADMINISTRATOR_ACCOUNT_PASSWORD_CHANGED", "SECURITY", "true");
                    				}
                    			}
                    		}
                    	}
                    }	
				}
				else if(involvedTables.contains("AaaLogin"))
				{
					// Handles renames to or from the default login names.
					checkDefaultAccountsLogin(dObj);
				}
				else if(involvedTables.contains("PasswordInfo")){
					 // Tri-state result: "true" or "false" (in any case) sets the flag, while null
					 // or any other value leaves isBackupPwdChanged unchanged.
					 String isPwdChanged = ServiceDeskUtil.getInstance().isDefaultBackupPwdChanged( dObj );
						if(isPwdChanged != null && "true".equalsIgnoreCase(isPwdChanged)){
							ServiceDeskUtil.isBackupPwdChanged = Boolean.TRUE;
						}else if(isPwdChanged != null && "false".equalsIgnoreCase(isPwdChanged)){
							ServiceDeskUtil.isBackupPwdChanged = Boolean.FALSE;
						}
				}
				// The three checks below run in every build whenever their table is present in an
				// add/update object.
				if(involvedTables.contains("ColumnAliases"))
				{
					utilObj.updateAdditionalFieldsInListview(dObj);
				}
				
				if(involvedTables.contains("WorkOrderStates"))
				{
					utilObj.techTimerUpdate(dObj);
				}
				
				if(involvedTables.contains("SDAuthorizedRole"))
				{
					MDHUsers.getInstance().updateUserDynamicRoles(dObj);
				}
				
                }
                else
                {
                // Delete path: each row with operation index 3 is handled separately.
                // workstationSiteMap caches site ids within this one message, so five deleted
                // SoftwareInfo rows from the same workstation cost a single getSiteId call.
                List operations = dObj.getOperations();
                HashMap<Long, Long> workstationSiteMap = new HashMap<Long, Long>();
                for(Object obj : operations)
                {
                    ActionInfo actinfo = (ActionInfo) obj;
                    Row involvedRow = actinfo.getValue();
                    if(involvedRow.getOperationIndex()==3)
                    {
                        if(isComplianceCalculationEnabled){
                            // Stays null unless the row comes from SoftwareInfo.
                            Long siteId = null;
                            if(involvedRow.getOriginalTableName().equals("SoftwareInfo")){
                                Long workstationId = involvedRow.getLong("WORKSTATIONID");
                                if(workstationSiteMap.containsKey(workstationId)){
                                    siteId = workstationSiteMap.get(workstationId);
                                }
                                else {
                                    siteId = NotificationServiceUtil.getInstance().getSiteId(workstationId);
                                    workstationSiteMap.put(workstationId,siteId);
                                }
                            }
                            utilObj.updateModifiedDetails(null, null, involvedRow, operations, isScanThread, siteId);
                        }

                        String involvedTable = involvedRow.getOriginalTableName();
                        boolean isAdditionalFieldChanges = involvedTable.equals("ColumnAliases");
                        boolean isPODeleted = involvedTable.equals(poTableAlias) || involvedTable.equals(poTableName);
						
						// Evicts cached roles for the deleted account. For AaaAuthorizedRole, the
						// helpdesk id is the default one when MDH is not set up and null when it
						// is.
						if("SDAuthorizedRole".equals(involvedTable))
						{
							MDHUsers.getInstance().removeUserRolesFromLRU((Long) involvedRow.get("ACCOUNT_ID"), (Long) involvedRow.get("HELPDESKID"));
						}
						else if("AaaAuthorizedRole".equals(involvedTable))
						{
							if(!MDHSettings.getInstance().isMDHSetup())
								MDHUsers.getInstance().removeUserRolesFromLRU((Long) involvedRow.get("ACCOUNT_ID"), MDHSettings.getInstance().getDefaultHelpdeskId());
							else
								MDHUsers.getInstance().removeUserRolesFromLRU((Long) involvedRow.get("ACCOUNT_ID"), null);
						}
						
                        if(isPODeleted){
                            utilObj.updatePurchaseRequestHistory(involvedRow);
                        }
                        
                        if(isAdditionalFieldChanges)
                        {
                        	utilObj.updateAdditionalFieldsInListview(involvedRow);
                        }
                        // The whole data object and the single deleted row are both recorded, once
                        // for each deleted row.
                        DataRecorder.getInstance().recordModifiedZRData(dObj, involvedRow, ZRMEHandlerConstant.OPERATION_DELETE);
                        // Both branches remove the row from the index; only non-asset builds also
                        // run the bridge hooks.
                        if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
                        LuceneIndexUtil.getInstance().deleteFromIndexRecord(involvedRow);
                        // A deleted WorkOrder_Queue row reassesses group info for its WORKORDERID
                        // before the general deleted-field workflow check.
                        if(involvedRow.getOriginalTableName().equals("WorkOrder_Queue")) {
                            Long woId = (Long)involvedRow.get("WORKORDERID");
                            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                            sdpBridge.updateGroupInfoAssessment( woId );
                        }
                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
          			    sdpBridge.checkAndHandleDeletedFieldForWF(involvedTable,involvedRow);
                        }else{
                        	 LuceneIndexUtil.getInstance().deleteFromIndexRecord(involvedRow);
                        }
                        // Deleting the guest or administrator login marks its password as changed.
                        // This path only sets the flag to true and never resets it.
                        if(involvedTable.equals("AaaLogin"))
                        {
                        	String loginName = (String) involvedRow.get("NAME");
                        	if(loginName != null)
                        	{
                        		if("guest".equals(loginName) && !ServiceDeskUtil.isGuestAccountPasswordChanged)
                        		{
                        			ServiceDeskUtil.isGuestAccountPasswordChanged = true;
                        			GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_GUEST_ACCOUNT_PASSWORD_CHANGED", "SECURITY", "true");
                        		}
                        		else if("administrator".equals(loginName) && !ServiceDeskUtil.isAdministratorAccountPasswordChanged)
                        		{
                        			ServiceDeskUtil.isAdministratorAccountPasswordChanged = true;
                        			GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_ADMINISTRATOR_ACCOUNT_PASSWORD_CHANGED", "SECURITY", "true");
                        		}
                        	}
                        }
                    }
                }
             }
           } 
        } catch (Exception exc) {
            exc.printStackTrace();
            logger.log(Level.WARNING, exc.getMessage(), exc);
            throw new RuntimeException(exc.getMessage(), exc);
        }
    }
	
    
	/**
	 * Transaction callback that runs updateNotificationData for one data object just before
	 * completion. It uses a single slot so that only one thread processes at a time.
	 */
	private class Synchronizer implements Synchronization {
		private DataObject dObj = null; 

        public Synchronizer(DataObject dObj) {
            this.dObj = dObj;
        }
		/**
		 * A thread that already owns the slot processes immediately, without waiting. Any other
		 * thread takes monitor, polls every 200 ms until the slot is free, claims it and then
		 * processes. Exceptions are printed and swallowed, so this method returns normally.
		 */
		public void beforeCompletion(){
            
            if(tempList.contains(Thread.currentThread().getName())){
                try{
                    logger.log(Level.WARNING, "Instant compliance calculation is disabled for all format of scan.");
                    updateNotificationData(dObj, true);
                }
                catch(Exception e){
                    e.printStackTrace();
                }
                return;
            }
            else{
    			try{
    				synchronized (monitor) 
    				{
                        // The waiting thread sleeps while holding monitor, so further threads
                        // queue on the lock. The slot is freed by afterCompletion, which does not
                        // take monitor.
                        while(isPreviousTransactionCompleted==false || tempList.size()>0){
                            Thread.sleep(200);
                        }
                        // If updateNotificationData throws after this point, the slot stays
                        // claimed until afterCompletion runs on this thread.
                        isPreviousTransactionCompleted = false;
                        tempList.add(Thread.currentThread().getName());
                        updateNotificationData(dObj, true);
                    }
    			}
    			catch(Exception exp){
    				exp.printStackTrace();
    			}
            }
        }

		/**
		 * Releases the slot only for the thread that owns it, whatever the completion status.
		 */
		public void afterCompletion(int status){
            if(tempList.contains(Thread.currentThread().getName())){
                tempList.remove(Thread.currentThread().getName());
    			isPreviousTransactionCompleted = true;
            }
        }
    }

    /**
     * Runs the compliance part of onMessage alone. It does not check
     * isComplianceCalculationEnabled and does not look up a site id, so siteId is always null
     * here.
     */
    private void updateNotificationData(DataObject dObj, boolean isScanThread) throws Exception{
        List involvedTables = dObj.getTableNames(); 
        if(involvedTables.size() > 0)
        {
            logger.log(Level.INFO, "===================================================================================================");
            logger.log(Level.INFO, "NOTIFIED DO (ADD / UPDATE) = "+ dObj );
            logger.log(Level.INFO, "===================================================================================================");
            utilObj.updateModifiedDetails(dObj, involvedTables, null, null, isScanThread, null);
        }
        else {
            logger.log(Level.INFO, "===================================================================================================");
            logger.log(Level.INFO, "NOTIFIED DO (DELETE) = "+ dObj );
            logger.log(Level.INFO, "===================================================================================================");
            List operations = dObj.getOperations();
            for(Object obj : operations) 
            {
                ActionInfo actinfo = (ActionInfo) obj;
                Row involvedRow = actinfo.getValue();
                // Only rows with operation index 3 are passed on, each together with the full
                // operation list.
                if(involvedRow.getOperationIndex()==3)
                {
                    utilObj.updateModifiedDetails(null, null, involvedRow, operations, isScanThread, null);
                }
            }
        }
    }
	
    @Override
    public void destroy() throws Exception {
    }
    
    /**
     * Looks only at updated AaaLogin rows whose NAME differs from its original value. The first
     * flag tells whether the new name is a default login, and the second tells guest (true) from
     * administrator (false). Example: a rename from "guest" to "helpdesk1" calls
     * toggleDefaultCredentialBanner(false, true, null).
     */
    private void checkDefaultAccountsLogin(DataObject dObj)
	 {
		 Iterator<Row> it = dObj.getUpdatedRows("AaaLogin");
		 if(it != null)
		 {
			 try {
				 String guest = "guest";
				 String admin = "administrator";
				 ServiceDeskUtil sdutil = ServiceDeskUtil.getInstance();
				 while (it.hasNext())
				 {
					 Row row = it.next();
					 String userName = (String) row.get("NAME");
					 String oldUserName = (String) row.getOriginalValue("NAME");
					 // A null original name throws here. The catch below then prints it and stops
					 // the loop, so the remaining rows are skipped.
					 if(oldUserName.equals(userName))
						 continue;
					 if(guest.equals(userName))
					 	sdutil.toggleDefaultCredentialBanner(true, true, (Long) row.get("LOGIN_ID"));
					 else if(guest.equals(oldUserName))
					 		sdutil.toggleDefaultCredentialBanner(false, true, null);
					 
					 if(admin.equals(userName))
						 sdutil.toggleDefaultCredentialBanner(true, false, (Long) row.get("LOGIN_ID"));
					 else if(admin.equals(oldUserName))
						 sdutil.toggleDefaultCredentialBanner(false, false, null);
				 }
			 }catch (Exception e) {
		         e.printStackTrace();
			}
		 }
 	}
}
