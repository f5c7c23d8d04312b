-- Rows the program needs on a new database. Explicit ids stay below 100000 (generated ids start there).

-- Resource states (In Use keeps an owner and requires one)
INSERT INTO ResourceState (RESOURCESTATEID, DISPLAYSTATE, STATEDESC, ISOWNERSHIPMANDATORY, MAINTAINOWNERSHIP) VALUES (1, 'In Store', 'In Store', FALSE, FALSE);
INSERT INTO ResourceState (RESOURCESTATEID, DISPLAYSTATE, STATEDESC, ISOWNERSHIPMANDATORY, MAINTAINOWNERSHIP) VALUES (2, 'In Use', 'In Use', TRUE, TRUE);
INSERT INTO ResourceState (RESOURCESTATEID, DISPLAYSTATE, STATEDESC, ISOWNERSHIPMANDATORY, MAINTAINOWNERSHIP) VALUES (3, 'In Repair', 'In Repair', FALSE, FALSE);
INSERT INTO ResourceState (RESOURCESTATEID, DISPLAYSTATE, STATEDESC, ISOWNERSHIPMANDATORY, MAINTAINOWNERSHIP) VALUES (4, 'Expired', 'Expired', FALSE, FALSE);
INSERT INTO ResourceState (RESOURCESTATEID, DISPLAYSTATE, STATEDESC, ISOWNERSHIPMANDATORY, MAINTAINOWNERSHIP) VALUES (5, 'Disposed', 'Disposed', FALSE, FALSE);
INSERT INTO AssetReplenishmentStates (RESOURCESTATEID) VALUES (1);

-- Product vocabulary the code compares by name
INSERT INTO ResourceType (RESOURCETYPEID, TYPE) VALUES (1, 'Asset');
INSERT INTO ResourceType (RESOURCETYPEID, TYPE) VALUES (2, 'Component');
INSERT INTO ResourceCategory (RESOURCECATEGORYID, CATEGORY) VALUES (1, 'IT');
INSERT INTO ResourceCategory (RESOURCECATEGORYID, CATEGORY) VALUES (2, 'Non-IT');
INSERT INTO ResourceCostFactor (RESOURCECOSTFACTORID, NAME) VALUES (1, 'Purchase Cost');
INSERT INTO ResourceCostFactor (RESOURCECOSTFACTORID, NAME) VALUES (2, 'Disposal Cost');

-- One site
INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (1, 'Head Office');
INSERT INTO SiteDefinition (SITEID) VALUES (1);

-- Users, logins, accounts, passwords (bcrypt of the login name)
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (1, 'administrator');
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (2, 'guest');
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (1, 1, 'administrator');
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (2, 2, 'guest');
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (1, 1);
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (2, 2);
INSERT INTO AaaPassword (PASSWORD_ID, PASSWORD, SALT, ALGORITHM) VALUES (1, '$2a$12$8/yjKTnPQQCGHiQd4gh7feaX4nfqj.b.k37g/.DBEOP8g6IxnYTzy', '$2a$12$8/yjKTnPQQCGHiQd4gh7fe', 'bcrypt');
INSERT INTO AaaPassword (PASSWORD_ID, PASSWORD, SALT, ALGORITHM) VALUES (2, '$2a$12$ebX9g6bH5oVm5/3GWDqLGuoev4b1IZVfKy110xSmYWqYbG4eNpURi', '$2a$12$ebX9g6bH5oVm5/3GWDqLGu', 'bcrypt');
INSERT INTO AaaAccPassword (ACCOUNT_ID, PASSWORD_ID) VALUES (1, 1);
INSERT INTO AaaAccPassword (ACCOUNT_ID, PASSWORD_ID) VALUES (2, 2);
INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (1, 1);

-- Roles the code checks by name; administrator holds the granting ones, guest none
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (1, 'SDAdmin');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (2, 'ModifyInventoryWS');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (3, 'CreateInventoryWS');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (4, 'ViewInventoryWS');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (5, 'EnableCMDB');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (6, 'BookingAdmin');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (7, 'BookingTechnician');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (8, 'ViewRequests');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (9, 'ViewReleases');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (10, 'ViewContract');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (11, 'Scan Now');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (12, 'AERemoteControl');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (13, 'Resources not in any site');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (14, 'SDSiteAdmin');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (15, 'Restrict site access');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (16, 'SDAccountManager');
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 1);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 2);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 3);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 4);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 5);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 6);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 7);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 8);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 9);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 10);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 11);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 12);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 13);

-- Settings
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('SECURITY', 'IS_GUEST_ACCOUNT_PASSWORD_CHANGED', 'false');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('SECURITY', 'IS_ADMINISTRATOR_ACCOUNT_PASSWORD_CHANGED', 'false');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Asset_Workstation_Global_Search', 'searchLimit', '100');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Role', 'Allow Remote Control Access', 'false');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('CUSTOM_MODULE', 'CUSTOM_MODULE', 'false');

-- Expired and disposed assets are not scanned
UPDATE ResourceState SET ISSCANENABLED = FALSE WHERE RESOURCESTATEID IN (4, 5);

-- The one (default) IT help desk, owned by administrator
INSERT INTO HelpDesk (HELPDESKID, NAME, SHORTNAME, HELPDESKTYPE, ISDEFAULT, ISRETIRED, OWNERID) VALUES (1, 'IT Help Desk', 'itdesk', 'IT', TRUE, FALSE, 1);

-- Assets to work on: a laptop (In Store) and a workstation (In Use, assigned to guest), both at Head Office,
-- plus a second site to move them to
INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (2, 'Branch Office');
INSERT INTO SiteDefinition (SITEID) VALUES (2);
INSERT INTO ComponentType (COMPONENTTYPEID, COMPONENTTYPENAME, RESOURCETYPEID, RESOURCECATEGORYID) VALUES (1, 'Computer', 1, 1);
INSERT INTO ComponentDefinition (COMPONENTID, COMPONENTNAME, COMPONENTTYPEID) VALUES (1, 'Laptop 14', 1);
INSERT INTO ComponentDefinition (COMPONENTID, COMPONENTNAME, COMPONENTTYPEID) VALUES (2, 'Desktop PC', 1);
INSERT INTO Resources (RESOURCEID, RESOURCENAME, COMPONENTID, RESOURCESTATEID) VALUES (1, 'Laptop-001', 1, 1);
INSERT INTO ResourceLocation (RESOURCEID, SITEID) VALUES (1, 1);
INSERT INTO ResourceStateHistory (STATEHISTORYID, RESOURCEID, RESOURCESTATEID, USERID, STARTTIME) VALUES (1, 1, 1, 1, 0);
INSERT INTO CI (CIID, DESCRIPTION, SITEID, RESOURCEID) VALUES (1, 'Laptop-001', 1, 1);
INSERT INTO Resources (RESOURCEID, RESOURCENAME, COMPONENTID, RESOURCESTATEID) VALUES (2, 'WS-001', 2, 2);
INSERT INTO ResourceLocation (RESOURCEID, SITEID) VALUES (2, 1);
INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME) VALUES (2, 'WS-001');
INSERT INTO ResourceStateHistory (STATEHISTORYID, RESOURCEID, RESOURCESTATEID, USERID, STARTTIME) VALUES (2, 2, 2, 1, 0);
INSERT INTO ResourceOwner (RESOURCEOWNERID, RESOURCEID, USERID) VALUES (1, 2, 2);
INSERT INTO ResourceOwnerHistory (RESOURCEOWNERID, RESOURCEID, STATEHISTORYID, STARTTIME, USERID) VALUES (1, 2, 2, 0, 2);
INSERT INTO CI (CIID, DESCRIPTION, SITEID, RESOURCEID) VALUES (2, 'WS-001', 1, 2);

-- The system user internal calls run as (no login)
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (3, 'System');

-- Approval statuses (5 = pending clarification, MultiLevelApprovalUtil.pending_clarification)
INSERT INTO ApprovalStatus (STATUSID, STATUSNAME) VALUES (1, 'Pending Approval');
INSERT INTO ApprovalStatus (STATUSID, STATUSNAME) VALUES (2, 'Approved');
INSERT INTO ApprovalStatus (STATUSID, STATUSNAME) VALUES (3, 'Rejected');
INSERT INTO ApprovalStatus (STATUSID, STATUSNAME) VALUES (4, 'Yet to Send');
INSERT INTO ApprovalStatus (STATUSID, STATUSNAME) VALUES (5, 'Pending Clarification');
-- Who sees a request's service cost in the approvals list: Approvers, or None
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ServiceCatalog', 'SERVICE_COST_VIEWABLE', 'Approvers');

-- Base currency of costs
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Currency', 'BaseCurrencySymbol', '$');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Integration', 'UEM Products', 'false');

-- Depreciation types and the agent version shipped
INSERT INTO DepreciationType (DEPRECIATIONTYPEID, NAME) VALUES (1, 'Straight Line');
INSERT INTO DepreciationType (DEPRECIATIONTYPEID, NAME) VALUES (2, 'Declining Balance');
INSERT INTO DepreciationType (DEPRECIATIONTYPEID, NAME) VALUES (3, 'Double Declining Balance');
INSERT INTO DepreciationType (DEPRECIATIONTYPEID, NAME) VALUES (4, 'Sum Of The Years Digit');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Agent', 'LatestVersion', '11.3.2416.1');
-- Web address of the server (record links), and the base module every custom module extends.
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('SERVER', 'SCHEME', 'http');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('SERVER', 'WEB_URL', 'localhost:8080');
INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, API_PLURAL_NAME, DISPLAY_NAME, ENTITY_TYPE) VALUES (1, 'cm_base', 'cm_bases', 'Custom Module', 'STANDARD');
-- CMDB: storage data types, the CI type tree (Base Element > Computer, mapped to product type Computer), their attributes
INSERT INTO DataType (DATATYPEID, DATATYPENAME) VALUES (1, 'CHAR'), (2, 'BIGINT'), (3, 'DOUBLE'), (4, 'DATETIME');
INSERT INTO CIType (CITYPEID, TYPENAME, PARENTCITYPEID, TABLENAME, COMPONENTTYPEID) VALUES (1, 'Base Element', NULL, 'BaseElement', NULL);
INSERT INTO CIType (CITYPEID, TYPENAME, PARENTCITYPEID, TABLENAME, COMPONENTTYPEID) VALUES (2, 'Computer', 1, 'Computer', 1);
INSERT INTO SourceFields (SOURCEFIELDID, COLUMNNAME, TABLENAME) VALUES (1, 'FIRST_NAME', 'AaaUser');
INSERT INTO Attributes (ATTRIBUTEID, SOURCEFIELDID, COLUMNNAME, DATATYPEID, TYPEOFFIELD) VALUES (1, 1, 'OWNEDBY', 2, 'Reference');
INSERT INTO Attributes (ATTRIBUTEID, SOURCEFIELDID, COLUMNNAME, DATATYPEID, TYPEOFFIELD) VALUES (2, NULL, 'MANUFACTURER', 1, 'Single Line');
INSERT INTO Attributes (ATTRIBUTEID, SOURCEFIELDID, COLUMNNAME, DATATYPEID, TYPEOFFIELD) VALUES (3, NULL, 'SYSTEMFREEMEMORY', 2, 'Numeric');
INSERT INTO CITypeAttribute (CITYPEID, ATTRIBUTEID) VALUES (1, 1), (2, 2), (2, 3);
UPDATE CI SET CITYPEID = 2 WHERE CIID IN (1, 2);
INSERT INTO RemoteDesktopMethod (RDSID, NAME, DISPLAYNAME, TARGETOS) VALUES (1, 'Web RDP', 'Web RDP', 'windows'), (2, 'Across Networks', 'Across Networks', NULL), (3, 'UEM Product', 'Remote Control', NULL);
-- CI history detail operations (CIHistoryDetails.OPERATION; 2 is the changed relation CMDBUtil writes) and the ways
-- an asset is discovered (agent, scan, or made by hand)
INSERT INTO AuditOperation (OPERATION, OPERATIONSTRING) VALUES (1, 'Add'), (2, 'Modify'), (3, 'Delete');
INSERT INTO DiscoveryTypeConstants (TYPEID, TYPENAME) VALUES (1, 'Agent'), (2, 'Scan'), (3, 'Manual');
