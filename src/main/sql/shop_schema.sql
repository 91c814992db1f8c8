-- The shop database: every table the app's SQL reads or writes, in its plainest form.
-- Tables without a schema name live in dbo.

CREATE TABLE Location (LocationID INT PRIMARY KEY, Description VARCHAR(100), Phone VARCHAR(30));
CREATE TABLE SharedSettings (LocationID INT, [Key] VARCHAR(100), [Value] VARCHAR(4000));
CREATE TABLE ServiceAddress (ServiceName VARCHAR(100), ServiceUrl VARCHAR(500));
CREATE TABLE State (StateId INT PRIMARY KEY, StateAbbr VARCHAR(2));
CREATE TABLE Zipcode (Zipcode VARCHAR(10), City VARCHAR(100), State VARCHAR(2));

CREATE TABLE Employee (EmployeeID INT IDENTITY PRIMARY KEY, LocationID INT, FirstName VARCHAR(50),
    LastName VARCHAR(50), EmployeeType VARCHAR(50));
CREATE TABLE dbo.BOT_Mobile_EmployeeImage (EmployeeID INT, ImageUnique VARCHAR(50));

CREATE TABLE Customer (CustID INT IDENTITY PRIMARY KEY, LocationID INT, Company VARCHAR(100),
    FirstName VARCHAR(50), LastName VARCHAR(50), Address VARCHAR(100), City VARCHAR(50), State VARCHAR(2),
    ZipCode VARCHAR(10), EmailAddress VARCHAR(100), DefaultContactID INT);
CREATE TABLE CustomerPhone (PhoneID INT IDENTITY PRIMARY KEY, CustID INT, Description VARCHAR(20),
    PhoneNum VARCHAR(20), Ext VARCHAR(10));

CREATE TABLE customervehicle (VehicleNo INT IDENTITY PRIMARY KEY, uniqueid UNIQUEIDENTIFIER DEFAULT NEWID(),
    CustID INT, LocationID INT, [Year] VARCHAR(4), Make VARCHAR(50), Model VARCHAR(50), Engine VARCHAR(50),
    MakeId INT, ModelId INT, EngineId INT, Vin VARCHAR(17), License VARCHAR(15), LicenseStateId INT,
    UnitNo VARCHAR(20), Memo VARCHAR(1000), InspectionID VARCHAR(50));
CREATE TABLE dbo.BOT_Mobile_VehicleImage (VehicleID UNIQUEIDENTIFIER, ImageUnique VARCHAR(50));
CREATE TABLE RecommendationCategory (CategoryID INT PRIMARY KEY, Description VARCHAR(100));
CREATE TABLE VehicleRecommendation (RecommendationID INT IDENTITY PRIMARY KEY, VehicleID UNIQUEIDENTIFIER,
    CategoryID INT, RecommendDate DATE, RecommendText VARCHAR(1000));

CREATE TABLE SM.RepairOrderStatus (StatusID INT PRIMARY KEY, StatusDescription VARCHAR(50));
CREATE TABLE SM.Lock (RepairOrderID INT, ComputerName VARCHAR(50));
CREATE TABLE SM.StandardNotes (Description VARCHAR(100), [Text] VARCHAR(1000));

-- orders, estimates (StatusID 20) and appointments (StatusID 0)
CREATE TABLE SrHeader (SrOrderId INT IDENTITY PRIMARY KEY, LocationID INT, CustID INT, VehicleID UNIQUEIDENTIFIER,
    StatusID INT, ServiceWriterID INT, TechnicianID INT, MileageIn INT DEFAULT 0, MileageOut INT DEFAULT 0,
    PromiseDate DATETIME, ScheduleDate DATETIME, ContactID INT, CreateDate DATETIME DEFAULT GETDATE());
-- order lines: job headers (IsJobHeader 1) and their lines (JobID = the header's LineItemID);
-- LineType 0,1 labor, 2,3,4 part, 5 note; ItemState 89 declined
CREATE TABLE SrDetail (LineItemID INT IDENTITY PRIMARY KEY, SrOrderId INT, JobID INT, IsJobHeader BIT DEFAULT 0,
    LineType INT DEFAULT -1, Title VARCHAR(100), Description VARCHAR(1000), Category VARCHAR(50), TechnicianID INT,
    ItemState INT DEFAULT 30, IsComplete BIT DEFAULT 0, CompletedByID INT, PartNo VARCHAR(50),
    PartRefNo VARCHAR(50), Quantity DECIMAL(10,2), LaborHours DECIMAL(10,2), NoteText VARCHAR(4000));
CREATE TABLE dbo.BOT_Mobile_LineItemImage (ImageID INT IDENTITY PRIMARY KEY, LineItemID INT, ImageUnique VARCHAR(50));
CREATE TABLE dbo.BOT_Mobile_Signature (RepairOrderID INT, ImageData VARCHAR(MAX), DateTimeStamp DATETIME);
CREATE TABLE PrintQueue (PrintQueueID INT IDENTITY PRIMARY KEY, PrintType VARCHAR(20), RecordID VARCHAR(50),
    ComputerName VARCHAR(50), Odometer VARCHAR(20), IntervalNo INT, DateTimeStamp DATETIME);
CREATE TABLE CannedJob (CannedJobID INT IDENTITY PRIMARY KEY, LocationID INT, Description VARCHAR(100), Category VARCHAR(50));
CREATE TABLE CannedJobLine (CannedJobLineID INT IDENTITY PRIMARY KEY, CannedJobID INT, LineType INT,
    Description VARCHAR(1000), PartNo VARCHAR(50), Quantity DECIMAL(10,2), LaborHours DECIMAL(10,2));

-- inspection templates and the inspections made from them
CREATE TABLE BOT_MPI_Header (MPIHeaderID INT IDENTITY PRIMARY KEY, LocationID INT, ReportTitle VARCHAR(100));
CREATE TABLE BOT_MPI_Detail (MPIPointID INT IDENTITY PRIMARY KEY, MPIHeaderID INT, GroupName VARCHAR(100),
    Description VARCHAR(200), Category VARCHAR(50), SequenceNo INT, MonthInterval INT, MileInterval INT);
CREATE TABLE BOT_MPI_CannedItem (CannedItemID INT IDENTITY PRIMARY KEY, ItemType INT, MPIPointID INT,
    Title VARCHAR(100), Description VARCHAR(1000));
CREATE TABLE BOT_Mobile_MPI_Header (MPIID INT IDENTITY PRIMARY KEY, LocationID INT, RepairOrderID INT,
    OrderNumber VARCHAR(20), CustID INT, VehicleID UNIQUEIDENTIFIER, MPIHeaderID INT, ReportTitle VARCHAR(100),
    InspectionStatus VARCHAR(20), Technician VARCHAR(100), TechnicianID INT, Odometer INT, DateTimeStamp DATETIME,
    StartTime DATETIME, EndTime DATETIME, StatusEmployeeID VARCHAR(20), GreenTotal INT DEFAULT 0,
    YellowTotal INT DEFAULT 0, RedTotal INT DEFAULT 0, NoneTotal INT DEFAULT 0, MPIUnique VARCHAR(50));
CREATE TABLE BOT_Mobile_MPI_Detail (MPIDetailID INT IDENTITY PRIMARY KEY, MPIID INT, MPIPointID INT,
    GroupName VARCHAR(100), Description VARCHAR(200), Category VARCHAR(50), SequenceNo INT, MonthInterval INT,
    MileInterval INT, Decision INT DEFAULT 0, RecommendText VARCHAR(1000), Note VARCHAR(1000));
CREATE TABLE dbo.BOT_Mobile_MPIImage (ImageID INT IDENTITY PRIMARY KEY, MPIDetailID INT, ImageUnique VARCHAR(50));
CREATE TABLE BOT_TeamChat (ChatID INT IDENTITY PRIMARY KEY, EmployeeID INT, MPIID INT, MessageText VARCHAR(1000),
    DateTimeStamp DATETIME);

-- text messages, one table per location
CREATE TABLE BOT_Text_Transaction_1 (TransactionID INT IDENTITY PRIMARY KEY, PhoneNum VARCHAR(20),
    TextMessage VARCHAR(1000), TimeSent DATETIME, Direction VARCHAR(3), msgGUID VARCHAR(50));
CREATE TABLE BOT_Text_Transaction_2 (TransactionID INT IDENTITY PRIMARY KEY, PhoneNum VARCHAR(20),
    TextMessage VARCHAR(1000), TimeSent DATETIME, Direction VARCHAR(3), msgGUID VARCHAR(50));
