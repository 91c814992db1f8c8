-- Stand-in seed for the start command: a shop with two locations, staff, a customer with a
-- vehicle, open orders, an appointment today, an inspection template and the addresses of the
-- catalog and package stand-ins ({PORT} is the data service stand-in's port).
INSERT INTO Location (LocationID, Description, Phone) VALUES (1, 'Main Street', '(555) 123-4567'), (2, 'Airport Road', '(555) 987-6543');
INSERT INTO State (StateId, StateAbbr) VALUES (1, 'OK'), (2, 'TX'), (3, 'KS'), (4, 'AR');
INSERT INTO Zipcode (Zipcode, City, State) VALUES ('74101', 'Tulsa', 'OK'), ('75201', 'Dallas', 'TX');
INSERT INTO SM.RepairOrderStatus (StatusID, StatusDescription) VALUES (0, 'Appointment'), (10, 'Open'), (20, 'Estimate'), (30, 'Approved'),
    (40, 'Waiting For Parts'), (50, 'Ready For Work'), (60, 'Assigned'), (70, 'Revised'), (80, 'Work Complete'), (90, 'Invoiced');
INSERT INTO ServiceAddress (ServiceName, ServiceUrl) VALUES ('CATWCFService', 'http://localhost:{PORT}/CATWCFService.svc'),
    ('BoltOnInterfaceService', 'http://localhost:{PORT}/BoltOnInterfaceService.svc');
INSERT INTO SharedSettings (LocationID, [Key], [Value]) VALUES (1, 'WcDefaultSupplier', '100'), (1, 'BOT.Mobile.MPI.AutoLabor', '2'),
    (1, 'BOT.Mobile.MPI.TextTemplate', 'Your [VEHICLE] inspection is ready: [URL]'),
    (1, 'BOT.Mobile.MPI.EmailTemplate', 'Hello [CUSTOMER], the [TITLE] of your [VEHICLE] (order [ORDERNUMBER]) is here: [URL]'),
    (1, 'BOT.LubeSticker.sOilType1', 'Conventional'), (1, 'BOT.LubeSticker.sOilDays1', '90'), (1, 'BOT.LubeSticker.sOilOdom1', '3000'),
    (1, 'BOT.LubeSticker.sOilType2', 'Blend'), (1, 'BOT.LubeSticker.sOilDays2', '120'), (1, 'BOT.LubeSticker.sOilOdom2', '5000'),
    (1, 'BOT.LubeSticker.sOilType3', 'Synthetic'), (1, 'BOT.LubeSticker.sOilDays3', '180'), (1, 'BOT.LubeSticker.sOilOdom3', '7500');
INSERT INTO Employee (LocationID, FirstName, LastName, EmployeeType) VALUES (1, 'Dana', 'Price', 'Service Writer'), (1, 'Luis', 'Ortega', 'Technician'),
    (1, 'Mia', 'Chen', 'Technician');
INSERT INTO RecommendationCategory (CategoryID, Description) VALUES (1, 'Brakes'), (2, 'Tires'), (3, 'Fluids');
INSERT INTO SM.StandardNotes (Description, [Text]) VALUES ('Wipers', 'Wiper blades are streaking, replace soon.');

INSERT INTO Customer (LocationID, FirstName, LastName, Address, City, State, ZipCode, EmailAddress) VALUES
    (1, 'Jordan', 'Miller', '12 Elm St', 'Tulsa', 'OK', '74101', 'jordan@mail.example'),
    (1, 'Avery', 'Nguyen', '400 Main St', 'Dallas', 'TX', '75201', 'avery@mail.example');
INSERT INTO CustomerPhone (CustID, Description, PhoneNum, Ext) VALUES (1, 'Cell', '(555) 201-3344', ''), (2, 'Home', '(555) 404-1212', '');
INSERT INTO customervehicle (uniqueid, CustID, LocationID, [Year], Make, Model, Engine, Vin, License, LicenseStateId, UnitNo) VALUES
    ('6f1c7a3e-5b2d-4c1a-9e8f-0a1b2c3d4e5f', 1, 1, '2018', 'Ford', 'F-150', '5.0L V8', '1FTFW1E58JFA12345', 'ABC1234', 2, '12'),
    ('9a8b7c6d-1e2f-4a3b-8c4d-5e6f7a8b9c0d', 2, 1, '2016', 'Toyota', 'Corolla', '1.8L L4', '2T1BURHE6GC123456', 'GHT552', 1, '');
INSERT INTO SrHeader (LocationID, CustID, VehicleID, StatusID, ServiceWriterID, TechnicianID, MileageIn, PromiseDate) VALUES
    (1, 1, '6f1c7a3e-5b2d-4c1a-9e8f-0a1b2c3d4e5f', 30, 1, 2, 48210, DATEADD(HOUR, 4, GETDATE())),
    (1, 2, '9a8b7c6d-1e2f-4a3b-8c4d-5e6f7a8b9c0d', 20, 1, NULL, 0, DATEADD(DAY, 1, GETDATE()));
INSERT INTO SrHeader (LocationID, CustID, VehicleID, StatusID, ScheduleDate) VALUES (1, 2, NULL, 0, DATEADD(HOUR, 10, CAST(CAST(GETDATE() AS DATE) AS DATETIME)));
INSERT INTO SrDetail (SrOrderId, IsJobHeader, Title, Category) VALUES (1, 1, 'Oil Change', 'Maintenance');
INSERT INTO SrDetail (SrOrderId, JobID, LineType, Description, Category, TechnicianID, LaborHours) VALUES (1, 1, 0, 'Replace engine oil and filter', 'Maintenance', 2, 0.5);
INSERT INTO SrDetail (SrOrderId, JobID, LineType, Description, Category, PartNo, Quantity) VALUES (1, 1, 2, 'Oil filter', 'Maintenance', 'FL-500S', 1);
INSERT INTO CannedJob (LocationID, Description, Category) VALUES (1, 'Brake Inspection', 'Brakes'), (1, 'Tire Rotation', 'Tires');
INSERT INTO CannedJobLine (CannedJobID, LineType, Description, LaborHours) VALUES (1, 0, 'Inspect brake pads and rotors', 0.5), (2, 0, 'Rotate tires', 0.4);
INSERT INTO VehicleRecommendation (VehicleID, CategoryID, RecommendDate, RecommendText) VALUES ('6f1c7a3e-5b2d-4c1a-9e8f-0a1b2c3d4e5f', 2, DATEADD(MONTH, 2, GETDATE()), 'Front tires at 4/32, replace soon');
INSERT INTO BOT_MPI_Header (LocationID, ReportTitle) VALUES (1, 'Multipoint Inspection');
INSERT INTO BOT_MPI_Detail (MPIHeaderID, GroupName, Description, Category, SequenceNo, MonthInterval, MileInterval) VALUES
    (1, 'Under Hood', 'Engine oil', 'Fluids', 1, 3, 3000), (1, 'Under Hood', 'Coolant', 'Fluids', 2, 24, 30000),
    (1, 'Brakes', 'Front pads', 'Brakes', 3, 12, 12000), (1, 'Brakes', 'Rear pads', 'Brakes', 4, 12, 12000),
    (1, 'Tires', 'Tread depth', 'Tires', 5, 6, 6000);
INSERT INTO BOT_MPI_CannedItem (ItemType, MPIPointID, Title, Description) VALUES (0, NULL, 'Replace soon', 'Recommend replacement at next visit.'),
    (1, NULL, 'Checked OK', 'Checked, within specification.');
