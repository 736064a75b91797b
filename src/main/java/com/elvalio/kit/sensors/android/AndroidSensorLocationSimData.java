/*
 * Produces an endless, looping stream of simulated position fixes as Android Location objects,
 * read from a fixed table of coordinates built into the class. Callers get one shared instance
 * through getInstance. Its constructor selects the built-in table, and each call to
 * generateNextSimulatorSequence turns the current table entry into a fresh Location stamped with
 * the current wall-clock time. It then advances a cursor that goes back to the first entry after
 * the last one. resetSimulatorData rewinds that cursor, and releaseInstance drops the shared
 * instance, so the next getInstance builds a new one whose cursor starts at the first entry. The
 * coordinate table is static and shared by every instance, while the cursor and the selected-table
 * reference belong to each instance.
 */
package com.elvalio.kit.sensors.android;

import android.location.Location;

import java.util.Date;

/*
 * 
 * The purpose of this class is to generate a simulated data set.
 * 
 */
public class AndroidSensorLocationSimData {
	private static final String TAG = "AndroidSensorLocationSimData";

	/**
	 * Lazily created shared instance. It is null until the first getInstance call and becomes null
	 * again after releaseInstance, which makes getInstance build a new object with its cursor back
	 * at the first entry.
	 */
	private static AndroidSensorLocationSimData instance = null;

	/**
	 * Index into m_CurrentSet of the entry the next generateNextSimulatorSequence call will
	 * return. It starts at 0 through Java's default int initialisation, since the constructor
	 * never assigns it. The wrap check after each increment keeps it in the range 0 to
	 * m_CurrentSetCount minus 1.
	 */
	int m_CurrentSimulatorDataItem;
	
	/**
	 * Identifier of the built-in table, passed by the constructor to setSimulationDataSet. That
	 * method never compares its argument with this value, so the constant acts as a label for
	 * callers rather than a key that is looked up.
	 */
	public static final int LOCATIONSIMDATA_DATASET_5K = 1;
	
	/**
	 * One simulated fix held as five floats. Its fields are package-private and, in the code
	 * shown, are written only by the two constructors and read by generateNextSimulatorSequence.
	 */
	public static class SimDataItem {
		/**
		 * Copies each argument straight into the matching field with no conversion, for callers
		 * that already hold float values.
		 */
		public SimDataItem(float lt, float lo, float a, float ha, float va) {
			latitude = lt;
			longitude = lo;
			altitude = a;
			horizontalAccuracy = ha;
			verticalAccuracy = va;
		}
		/**
		 * Every entry in sd5KSet uses this overload, because each one passes two decimal literals
		 * (doubles) followed by three integer literals. Latitude and longitude are narrowed to
		 * float, so only about seven significant digits survive: near 41 a float step is about
		 * 0.0000038 degrees, and near 74 about 0.0000076 degrees, so the stored value can differ
		 * from the literal in the sixth decimal place. The int values widen to float exactly.
		 */
		public SimDataItem(double lt, double lo, int a, int ha, int va) {
			latitude = (float)lt;
			longitude = (float)lo;
			altitude = a;
			horizontalAccuracy = ha;
			verticalAccuracy = va;
		}
		/**
		 * Later passed to Location.setLatitude, which takes degrees. The float is widened back to
		 * double there, so the result carries the rounding from the narrowing constructor.
		 */
		float latitude;
		/**
		 * Later passed to Location.setLongitude in degrees, with the same float rounding as
		 * latitude.
		 */
		float longitude;
		/**
		 * Becomes the Location's altitude through setAltitude. Every table entry sets it to 100.
		 */
		float altitude;
		/**
		 * Becomes the Location's accuracy through setAccuracy. Every table entry sets it to 5.
		 */
		float horizontalAccuracy;
		/**
		 * Stored alongside the other values. Every table entry sets it to 5.
		 */
		float verticalAccuracy;
	}
	
	// the simulated data set, a fixed 5K route
	static SimDataItem[] sd5KSet = new SimDataItem[] {
  	new SimDataItem(41.034401,-74.646805,100,5,5),
    new SimDataItem(41.034389,-74.646751,100,5,5),
    new SimDataItem(41.03437,-74.646683,100,5,5),
    new SimDataItem(41.03434,-74.646591,100,5,5),
    new SimDataItem(41.034309,-74.646507,100,5,5),
    new SimDataItem(41.034294,-74.646431,100,5,5),
    new SimDataItem(41.034279,-74.646339,100,5,5),
    new SimDataItem(41.03426,-74.646255,100,5,5),
    new SimDataItem(41.034252,-74.646149,100,5,5),
    new SimDataItem(41.034222,-74.646027,100,5,5),
    new SimDataItem(41.034176,-74.645927,100,5,5),
    new SimDataItem(41.034134,-74.645828,100,5,5),
    new SimDataItem(41.034096,-74.645714,100,5,5),
    new SimDataItem(41.034054,-74.645615,100,5,5),
    new SimDataItem(41.034,-74.645515,100,5,5),
    new SimDataItem(41.033958,-74.645424,100,5,5),
    new SimDataItem(41.033882,-74.645317,100,5,5),
    new SimDataItem(41.033821,-74.645203,100,5,5),
    new SimDataItem(41.033779,-74.645088,100,5,5),
    new SimDataItem(41.033752,-74.644981,100,5,5),
    new SimDataItem(41.033749,-74.644852,100,5,5),
    new SimDataItem(41.033749,-74.644753,100,5,5),
    new SimDataItem(41.033749,-74.644646,100,5,5),
    new SimDataItem(41.033741,-74.644531,100,5,5),
    new SimDataItem(41.033722,-74.644432,100,5,5),
    new SimDataItem(41.03371,-74.644333,100,5,5),
    new SimDataItem(41.033699,-74.644218,100,5,5),
    new SimDataItem(41.033684,-74.644096,100,5,5),
    new SimDataItem(41.033634,-74.643974,100,5,5),
    new SimDataItem(41.033611,-74.64386,100,5,5),
    new SimDataItem(41.033596,-74.643745,100,5,5),
    new SimDataItem(41.033566,-74.643654,100,5,5),
    new SimDataItem(41.033531,-74.643562,100,5,5),
    new SimDataItem(41.033504,-74.643471,100,5,5),
    new SimDataItem(41.033482,-74.643356,100,5,5),
    new SimDataItem(41.033443,-74.643242,100,5,5),
    new SimDataItem(41.033398,-74.643112,100,5,5),
    new SimDataItem(41.033352,-74.643013,100,5,5),
    new SimDataItem(41.033302,-74.642914,100,5,5),
    new SimDataItem(41.033237,-74.642822,100,5,5),
    new SimDataItem(41.033176,-74.642731,100,5,5),
    new SimDataItem(41.033123,-74.642654,100,5,5),
    new SimDataItem(41.033058,-74.642593,100,5,5),
    new SimDataItem(41.032986,-74.642540,100,5,5),
    new SimDataItem(41.032906,-74.642471,100,5,5),
    new SimDataItem(41.032845,-74.642410,100,5,5),
    new SimDataItem(41.032787,-74.642319,100,5,5),
    new SimDataItem(41.032738,-74.642235,100,5,5),
    new SimDataItem(41.032684,-74.642151,100,5,5),
    new SimDataItem(41.032612,-74.642067,100,5,5),
    new SimDataItem(41.032547,-74.641983,100,5,5),
    new SimDataItem(41.032494,-74.641891,100,5,5),
    new SimDataItem(41.032425,-74.641800,100,5,5),
    new SimDataItem(41.032375,-74.641693,100,5,5),
    new SimDataItem(41.032326,-74.641586,100,5,5),
    new SimDataItem(41.032272,-74.641472,100,5,5),
    new SimDataItem(41.032223,-74.641365,100,5,5),
    new SimDataItem(41.032185,-74.641289,100,5,5),
    new SimDataItem(41.032139,-74.641220,100,5,5),
    new SimDataItem(41.032085,-74.641136,100,5,5),
    new SimDataItem(41.032051,-74.641068,100,5,5),
    new SimDataItem(41.032009,-74.640984,100,5,5),
    new SimDataItem(41.031948,-74.640892,100,5,5),
    new SimDataItem(41.031887,-74.640823,100,5,5),
    new SimDataItem(41.03183,-74.640739,100,5,5),
    new SimDataItem(41.031788,-74.640663,100,5,5),
    new SimDataItem(41.031738,-74.640587,100,5,5),
    new SimDataItem(41.031677,-74.640533,100,5,5),
    new SimDataItem(41.031597,-74.640511,100,5,5),
    new SimDataItem(41.031502,-74.640518,100,5,5),
    new SimDataItem(41.031418,-74.640518,100,5,5),
    new SimDataItem(41.031342,-74.640526,100,5,5),
    new SimDataItem(41.031269,-74.640533,100,5,5),
    new SimDataItem(41.031193,-74.640541,100,5,5),
    new SimDataItem(41.031116,-74.640556,100,5,5),
    new SimDataItem(41.03104,-74.640579,100,5,5),
    new SimDataItem(41.030964,-74.640594,100,5,5),
    new SimDataItem(41.030891,-74.640556,100,5,5),
    new SimDataItem(41.030819,-74.640518,100,5,5),
    new SimDataItem(41.030731,-74.640518,100,5,5),
    new SimDataItem(41.030647,-74.640511,100,5,5),
    new SimDataItem(41.030563,-74.640526,100,5,5),
    new SimDataItem(41.030495,-74.640533,100,5,5),
    new SimDataItem(41.030430,-74.640556,100,5,5),
    new SimDataItem(41.030350,-74.640579,100,5,5),
    new SimDataItem(41.030273,-74.640594,100,5,5),
    new SimDataItem(41.030197,-74.640610,100,5,5),
    new SimDataItem(41.030125,-74.640633,100,5,5),
    new SimDataItem(41.030052,-74.640656,100,5,5),
    new SimDataItem(41.029984,-74.640686,100,5,5),
    new SimDataItem(41.029903,-74.640732,100,5,5),
    new SimDataItem(41.029816,-74.640785,100,5,5),
    new SimDataItem(41.029732,-74.640839,100,5,5),
    new SimDataItem(41.029655,-74.640892,100,5,5),
    new SimDataItem(41.029572,-74.640938,100,5,5),
    new SimDataItem(41.029491,-74.640984,100,5,5),
    new SimDataItem(41.029415,-74.641037,100,5,5),
    new SimDataItem(41.029343,-74.641075,100,5,5),
    new SimDataItem(41.029274,-74.641113,100,5,5),
    new SimDataItem(41.029198,-74.641159,100,5,5),
    new SimDataItem(41.029125,-74.641212,100,5,5),
    new SimDataItem(41.029037,-74.641258,100,5,5),
    new SimDataItem(41.028931,-74.641319,100,5,5),
    new SimDataItem(41.028843,-74.641373,100,5,5),
    new SimDataItem(41.028770,-74.641434,100,5,5),
    new SimDataItem(41.028694,-74.641495,100,5,5),
    new SimDataItem(41.028614,-74.641541,100,5,5),
    new SimDataItem(41.028549,-74.641579,100,5,5),
    new SimDataItem(41.028473,-74.641617,100,5,5),
    new SimDataItem(41.028393,-74.641655,100,5,5),
    new SimDataItem(41.028316,-74.641701,100,5,5),
    new SimDataItem(41.028236,-74.641739,100,5,5),
    new SimDataItem(41.028168,-74.641762,100,5,5),
    new SimDataItem(41.028099,-74.641800,100,5,5),
    new SimDataItem(41.028023,-74.641830,100,5,5),
    new SimDataItem(41.027966,-74.641876,100,5,5),
    new SimDataItem(41.027897,-74.641930,100,5,5),
    new SimDataItem(41.027828,-74.641960,100,5,5),
    new SimDataItem(41.027752,-74.642006,100,5,5),
    new SimDataItem(41.027683,-74.642052,100,5,5),
    new SimDataItem(41.027618,-74.642105,100,5,5),
    new SimDataItem(41.027538,-74.642174,100,5,5),
    new SimDataItem(41.027462,-74.642235,100,5,5),
    new SimDataItem(41.027382,-74.642296,100,5,5),
    new SimDataItem(41.027298,-74.642357,100,5,5),
    new SimDataItem(41.027229,-74.642395,100,5,5),
    new SimDataItem(41.027149,-74.642464,100,5,5),
    new SimDataItem(41.027073,-74.642532,100,5,5),
    new SimDataItem(41.027000,-74.642601,100,5,5),
    new SimDataItem(41.026936,-74.642654,100,5,5),
    new SimDataItem(41.026859,-74.642715,100,5,5),
    new SimDataItem(41.026791,-74.642776,100,5,5),
    new SimDataItem(41.026718,-74.642822,100,5,5),
    new SimDataItem(41.026653,-74.642853,100,5,5),
    new SimDataItem(41.026596,-74.642891,100,5,5),
    new SimDataItem(41.026531,-74.642967,100,5,5),
    new SimDataItem(41.026455,-74.643051,100,5,5),
    new SimDataItem(41.026367,-74.643127,100,5,5),
    new SimDataItem(41.026287,-74.643196,100,5,5),
    new SimDataItem(41.026215,-74.643257,100,5,5),
    new SimDataItem(41.026146,-74.643311,100,5,5),
    new SimDataItem(41.026073,-74.643349,100,5,5),
    new SimDataItem(41.026020,-74.643387,100,5,5),
    new SimDataItem(41.025948,-74.643425,100,5,5),
    new SimDataItem(41.025848,-74.643478,100,5,5),
    new SimDataItem(41.025761,-74.643509,100,5,5),
    new SimDataItem(41.025673,-74.643547,100,5,5),
    new SimDataItem(41.025597,-74.643585,100,5,5),
    new SimDataItem(41.025520,-74.643631,100,5,5),
    new SimDataItem(41.025440,-74.643684,100,5,5),
    new SimDataItem(41.025375,-74.643730,100,5,5),
    new SimDataItem(41.025307,-74.643768,100,5,5),
    new SimDataItem(41.025238,-74.643806,100,5,5),
    new SimDataItem(41.025181,-74.643852,100,5,5),
    new SimDataItem(41.025116,-74.643898,100,5,5),
    new SimDataItem(41.025040,-74.643951,100,5,5),
    new SimDataItem(41.024967,-74.644005,100,5,5),
    new SimDataItem(41.024899,-74.644051,100,5,5),
    new SimDataItem(41.024830,-74.644081,100,5,5),
    new SimDataItem(41.024765,-74.644119,100,5,5),
    new SimDataItem(41.024677,-74.644165,100,5,5),
    new SimDataItem(41.024578,-74.644203,100,5,5),
    new SimDataItem(41.024494,-74.644241,100,5,5),
    new SimDataItem(41.024406,-74.644279,100,5,5),
    new SimDataItem(41.024319,-74.644325,100,5,5),
    new SimDataItem(41.024227,-74.644371,100,5,5),
    new SimDataItem(41.024139,-74.644417,100,5,5),
    new SimDataItem(41.024052,-74.644463,100,5,5),
    new SimDataItem(41.023972,-74.644516,100,5,5),
    new SimDataItem(41.023888,-74.644562,100,5,5),
    new SimDataItem(41.023808,-74.644615,100,5,5),
    new SimDataItem(41.023750,-74.644669,100,5,5),
    new SimDataItem(41.023693,-74.644722,100,5,5),
    new SimDataItem(41.023628,-74.644745,100,5,5),
    new SimDataItem(41.023571,-74.644783,100,5,5),
    new SimDataItem(41.023544,-74.644798,100,5,5),
    new SimDataItem(41.023483,-74.644829,100,5,5),
    new SimDataItem(41.023422,-74.644852,100,5,5),
    new SimDataItem(41.023335,-74.644890,100,5,5),
    new SimDataItem(41.023247,-74.644951,100,5,5),
    new SimDataItem(41.023159,-74.645004,100,5,5),
    new SimDataItem(41.023079,-74.645035,100,5,5),
    new SimDataItem(41.023014,-74.645058,100,5,5),
    new SimDataItem(41.022942,-74.645081,100,5,5),
    new SimDataItem(41.022858,-74.645081,100,5,5),
    new SimDataItem(41.022770,-74.645111,100,5,5),
    new SimDataItem(41.022682,-74.645157,100,5,5),
    new SimDataItem(41.022602,-74.645210,100,5,5),
    new SimDataItem(41.022522,-74.645264,100,5,5),
    new SimDataItem(41.022449,-74.645317,100,5,5),
    new SimDataItem(41.022366,-74.645386,100,5,5),
    new SimDataItem(41.022278,-74.645454,100,5,5),
    new SimDataItem(41.022198,-74.645523,100,5,5),
    new SimDataItem(41.022129,-74.645615,100,5,5),
    new SimDataItem(41.022064,-74.645706,100,5,5),
    new SimDataItem(41.022003,-74.645798,100,5,5),
    new SimDataItem(41.021954,-74.645897,100,5,5),
    new SimDataItem(41.021900,-74.646011,100,5,5),
    new SimDataItem(41.021854,-74.646118,100,5,5),
    new SimDataItem(41.021843,-74.646248,100,5,5),
    new SimDataItem(41.021816,-74.646355,100,5,5),
    new SimDataItem(41.021774,-74.646454,100,5,5),
    new SimDataItem(41.021725,-74.646538,100,5,5),
    new SimDataItem(41.021679,-74.646614,100,5,5),
    new SimDataItem(41.021629,-74.646713,100,5,5),
    new SimDataItem(41.021576,-74.646812,100,5,5),
    new SimDataItem(41.021530,-74.646896,100,5,5),
    new SimDataItem(41.021477,-74.646988,100,5,5),
    new SimDataItem(41.021404,-74.647072,100,5,5),
    new SimDataItem(41.021332,-74.647141,100,5,5),
    new SimDataItem(41.021255,-74.647217,100,5,5),
    new SimDataItem(41.021179,-74.647278,100,5,5),
    new SimDataItem(41.021095,-74.647316,100,5,5),
    new SimDataItem(41.021004,-74.647362,100,5,5),
    new SimDataItem(41.020912,-74.647400,100,5,5),
    new SimDataItem(41.020828,-74.647438,100,5,5),
    new SimDataItem(41.020756,-74.647499,100,5,5),
    new SimDataItem(41.020668,-74.647560,100,5,5),
    new SimDataItem(41.020592,-74.647614,100,5,5),
    new SimDataItem(41.020508,-74.647675,100,5,5),
    new SimDataItem(41.020432,-74.647728,100,5,5),
    new SimDataItem(41.020351,-74.647812,100,5,5),
    new SimDataItem(41.020294,-74.647903,100,5,5),
    new SimDataItem(41.020245,-74.647980,100,5,5),
    new SimDataItem(41.020172,-74.648048,100,5,5),
    new SimDataItem(41.020111,-74.648094,100,5,5),
    new SimDataItem(41.020050,-74.648170,100,5,5),
    new SimDataItem(41.019985,-74.648254,100,5,5),
    new SimDataItem(41.019924,-74.648338,100,5,5),
    new SimDataItem(41.019859,-74.648430,100,5,5),
    new SimDataItem(41.019806,-74.648514,100,5,5),
    new SimDataItem(41.019749,-74.648590,100,5,5),
    new SimDataItem(41.019695,-74.648674,100,5,5),
    new SimDataItem(41.019650,-74.648750,100,5,5),
    new SimDataItem(41.019600,-74.648842,100,5,5),
    new SimDataItem(41.019535,-74.648933,100,5,5),
    new SimDataItem(41.019470,-74.649010,100,5,5),
    new SimDataItem(41.019405,-74.649094,100,5,5),
    new SimDataItem(41.019348,-74.649147,100,5,5),
    new SimDataItem(41.019302,-74.649223,100,5,5),
    new SimDataItem(41.019264,-74.649315,100,5,5),
    new SimDataItem(41.019211,-74.649391,100,5,5),
    new SimDataItem(41.019161,-74.649467,100,5,5),
    new SimDataItem(41.019119,-74.649544,100,5,5),
    new SimDataItem(41.019070,-74.649612,100,5,5),
    new SimDataItem(41.019009,-74.649681,100,5,5),
    new SimDataItem(41.018948,-74.649742,100,5,5),
    new SimDataItem(41.018902,-74.649818,100,5,5),
    new SimDataItem(41.018860,-74.649895,100,5,5),
    new SimDataItem(41.018814,-74.649971,100,5,5),
    new SimDataItem(41.018761,-74.650063,100,5,5),
    new SimDataItem(41.018700,-74.650162,100,5,5),
    new SimDataItem(41.018646,-74.650238,100,5,5),
    new SimDataItem(41.018589,-74.650345,100,5,5),
    new SimDataItem(41.018517,-74.650436,100,5,5),
    new SimDataItem(41.018452,-74.650520,100,5,5),
    new SimDataItem(41.018402,-74.650597,100,5,5),
    new SimDataItem(41.018356,-74.650696,100,5,5),
    new SimDataItem(41.018314,-74.650795,100,5,5),
    new SimDataItem(41.018276,-74.650887,100,5,5),
    new SimDataItem(41.018227,-74.650963,100,5,5),
    new SimDataItem(41.018158,-74.651024,100,5,5),
    new SimDataItem(41.018112,-74.651077,100,5,5),
    new SimDataItem(41.018059,-74.651169,100,5,5),
    new SimDataItem(41.018002,-74.651253,100,5,5),
    new SimDataItem(41.017963,-74.651291,100,5,5),
    new SimDataItem(41.017986,-74.651237,100,5,5),
    new SimDataItem(41.018059,-74.651146,100,5,5),
    new SimDataItem(41.018127,-74.651077,100,5,5),
    new SimDataItem(41.018188,-74.651009,100,5,5),
    new SimDataItem(41.018238,-74.650940,100,5,5),
    new SimDataItem(41.018288,-74.650864,100,5,5),
    new SimDataItem(41.018364,-74.650764,100,5,5),
    new SimDataItem(41.018433,-74.650673,100,5,5),
    new SimDataItem(41.018486,-74.650574,100,5,5),
    new SimDataItem(41.018536,-74.650490,100,5,5),
    new SimDataItem(41.018574,-74.650375,100,5,5),
    new SimDataItem(41.018604,-74.650261,100,5,5),
    new SimDataItem(41.018650,-74.650192,100,5,5),
    new SimDataItem(41.018726,-74.650131,100,5,5),
    new SimDataItem(41.018795,-74.650063,100,5,5),
    new SimDataItem(41.018841,-74.649971,100,5,5),
    new SimDataItem(41.018887,-74.649879,100,5,5),
    new SimDataItem(41.018951,-74.649788,100,5,5),
    new SimDataItem(41.019009,-74.649704,100,5,5),
    new SimDataItem(41.019058,-74.649635,100,5,5),
    new SimDataItem(41.019115,-74.649574,100,5,5),
    new SimDataItem(41.019184,-74.649498,100,5,5),
    new SimDataItem(41.019249,-74.649414,100,5,5),
    new SimDataItem(41.019310,-74.649338,100,5,5),
    new SimDataItem(41.019386,-74.649254,100,5,5),
    new SimDataItem(41.019463,-74.649147,100,5,5),
    new SimDataItem(41.019516,-74.649048,100,5,5),
    new SimDataItem(41.019577,-74.648956,100,5,5),
    new SimDataItem(41.019627,-74.648880,100,5,5),
    new SimDataItem(41.019680,-74.648804,100,5,5),
    new SimDataItem(41.019726,-74.648727,100,5,5),
    new SimDataItem(41.019775,-74.648666,100,5,5),
    new SimDataItem(41.019833,-74.648575,100,5,5),
    new SimDataItem(41.019890,-74.648483,100,5,5),
    new SimDataItem(41.019947,-74.648376,100,5,5),
    new SimDataItem(41.020000,-74.648285,100,5,5),
    new SimDataItem(41.020058,-74.648193,100,5,5),
    new SimDataItem(41.020119,-74.648125,100,5,5),
    new SimDataItem(41.020187,-74.648064,100,5,5),
    new SimDataItem(41.020248,-74.647972,100,5,5),
    new SimDataItem(41.020306,-74.647888,100,5,5),
    new SimDataItem(41.020363,-74.647812,100,5,5),
    new SimDataItem(41.020435,-74.647728,100,5,5),
    new SimDataItem(41.020500,-74.647659,100,5,5),
    new SimDataItem(41.020603,-74.647614,100,5,5),
    new SimDataItem(41.020699,-74.647560,100,5,5),
    new SimDataItem(41.020775,-74.647514,100,5,5),
    new SimDataItem(41.020882,-74.647453,100,5,5),
    new SimDataItem(41.021004,-74.647392,100,5,5),
    new SimDataItem(41.021084,-74.647339,100,5,5),
    new SimDataItem(41.021164,-74.647285,100,5,5),
    new SimDataItem(41.021240,-74.647247,100,5,5),
    new SimDataItem(41.021309,-74.647202,100,5,5),
    new SimDataItem(41.021355,-74.647156,100,5,5),
    new SimDataItem(41.021408,-74.647095,100,5,5),
    new SimDataItem(41.021484,-74.647003,100,5,5),
    new SimDataItem(41.021542,-74.646912,100,5,5),
    new SimDataItem(41.021576,-74.646820,100,5,5),
    new SimDataItem(41.021610,-74.646736,100,5,5),
    new SimDataItem(41.021652,-74.646660,100,5,5),
    new SimDataItem(41.021709,-74.646584,100,5,5),
    new SimDataItem(41.021782,-74.646500,100,5,5),
    new SimDataItem(41.021847,-74.646416,100,5,5),
    new SimDataItem(41.021889,-74.646324,100,5,5),
    new SimDataItem(41.021923,-74.646179,100,5,5),
    new SimDataItem(41.021950,-74.646072,100,5,5),
    new SimDataItem(41.021969,-74.645988,100,5,5),
    new SimDataItem(41.022003,-74.645889,100,5,5),
    new SimDataItem(41.022053,-74.645813,100,5,5),
    new SimDataItem(41.022102,-74.645737,100,5,5),
    new SimDataItem(41.022148,-74.645660,100,5,5),
    new SimDataItem(41.022190,-74.645584,100,5,5),
    new SimDataItem(41.022236,-74.645500,100,5,5),
    new SimDataItem(41.022282,-74.645409,100,5,5),
    new SimDataItem(41.022331,-74.645340,100,5,5),
    new SimDataItem(41.022415,-74.645271,100,5,5),
    new SimDataItem(41.022522,-74.645203,100,5,5),
    new SimDataItem(41.022614,-74.645142,100,5,5),
    new SimDataItem(41.022701,-74.645096,100,5,5),
    new SimDataItem(41.022800,-74.645058,100,5,5),
    new SimDataItem(41.022896,-74.645020,100,5,5),
    new SimDataItem(41.022968,-74.644997,100,5,5),
    new SimDataItem(41.023045,-74.644966,100,5,5),
    new SimDataItem(41.023167,-74.644943,100,5,5),
    new SimDataItem(41.023266,-74.644905,100,5,5),
    new SimDataItem(41.023323,-74.644867,100,5,5),
    new SimDataItem(41.023388,-74.644840,100,5,5),
    new SimDataItem(41.023449,-74.644806,100,5,5),
    new SimDataItem(41.023514,-74.644760,100,5,5),
    new SimDataItem(41.023579,-74.644737,100,5,5),
    new SimDataItem(41.023663,-74.644714,100,5,5),
    new SimDataItem(41.023758,-74.644691,100,5,5),
    new SimDataItem(41.023842,-74.644661,100,5,5),
    new SimDataItem(41.023842,-74.644661,100,5,5),
    new SimDataItem(41.024109,-74.644524,100,5,5),
    new SimDataItem(41.024193,-74.644447,100,5,5),
    new SimDataItem(41.024223,-74.644402,100,5,5),
    new SimDataItem(41.024265,-74.644356,100,5,5),
    new SimDataItem(41.024345,-74.644325,100,5,5),
    new SimDataItem(41.024441,-74.644295,100,5,5),
    new SimDataItem(41.024521,-74.644264,100,5,5),
    new SimDataItem(41.024601,-74.644226,100,5,5),
    new SimDataItem(41.024693,-74.644173,100,5,5),
    new SimDataItem(41.024765,-74.644127,100,5,5),
    new SimDataItem(41.024841,-74.644081,100,5,5),
    new SimDataItem(41.024929,-74.644028,100,5,5),
    new SimDataItem(41.024998,-74.643982,100,5,5),
    new SimDataItem(41.025047,-74.643959,100,5,5),
    new SimDataItem(41.025124,-74.643929,100,5,5),
    new SimDataItem(41.025192,-74.643898,100,5,5),
    new SimDataItem(41.025257,-74.643867,100,5,5),
    new SimDataItem(41.025349,-74.643822,100,5,5),
    new SimDataItem(41.025444,-74.643768,100,5,5),
    new SimDataItem(41.025517,-74.643723,100,5,5),
    new SimDataItem(41.025585,-74.643700,100,5,5),
    new SimDataItem(41.025642,-74.643684,100,5,5),
    new SimDataItem(41.025730,-74.643646,100,5,5),
    new SimDataItem(41.025833,-74.643593,100,5,5),
    new SimDataItem(41.025909,-74.643539,100,5,5),
    new SimDataItem(41.025990,-74.643494,100,5,5),
    new SimDataItem(41.026062,-74.643448,100,5,5),
    new SimDataItem(41.026157,-74.643417,100,5,5),
    new SimDataItem(41.026264,-74.643372,100,5,5),
    new SimDataItem(41.026371,-74.643333,100,5,5),
    new SimDataItem(41.026443,-74.643288,100,5,5),
    new SimDataItem(41.026505,-74.643204,100,5,5),
    new SimDataItem(41.026562,-74.643135,100,5,5),
    new SimDataItem(41.026623,-74.643074,100,5,5),
    new SimDataItem(41.026691,-74.643013,100,5,5),
    new SimDataItem(41.026741,-74.642944,100,5,5),
    new SimDataItem(41.026787,-74.642891,100,5,5),
    new SimDataItem(41.026840,-74.642838,100,5,5),
    new SimDataItem(41.026905,-74.642761,100,5,5),
    new SimDataItem(41.026974,-74.642693,100,5,5),
    new SimDataItem(41.027046,-74.642639,100,5,5),
    new SimDataItem(41.027107,-74.642570,100,5,5),
    new SimDataItem(41.027149,-74.642509,100,5,5),
    new SimDataItem(41.027195,-74.642441,100,5,5),
    new SimDataItem(41.027248,-74.642380,100,5,5),
    new SimDataItem(41.027298,-74.642326,100,5,5),
    new SimDataItem(41.027378,-74.642273,100,5,5),
    new SimDataItem(41.027470,-74.642235,100,5,5),
    new SimDataItem(41.027546,-74.642204,100,5,5),
    new SimDataItem(41.027626,-74.642174,100,5,5),
    new SimDataItem(41.027699,-74.642136,100,5,5),
    new SimDataItem(41.027771,-74.642090,100,5,5),
    new SimDataItem(41.027843,-74.642029,100,5,5),
    new SimDataItem(41.027916,-74.641975,100,5,5),
    new SimDataItem(41.027935,-74.641960,100,5,5),
    new SimDataItem(41.027946,-74.641930,100,5,5),
    new SimDataItem(41.028023,-74.641861,100,5,5),
    new SimDataItem(41.028118,-74.641800,100,5,5),
    new SimDataItem(41.028214,-74.641739,100,5,5),
    new SimDataItem(41.028305,-74.641693,100,5,5),
    new SimDataItem(41.028381,-74.641647,100,5,5),
    new SimDataItem(41.028481,-74.641586,100,5,5),
    new SimDataItem(41.028606,-74.641518,100,5,5),
    new SimDataItem(41.028698,-74.641464,100,5,5),
    new SimDataItem(41.028793,-74.641426,100,5,5),
    new SimDataItem(41.028866,-74.641380,100,5,5),
    new SimDataItem(41.028938,-74.641327,100,5,5),
    new SimDataItem(41.029003,-74.641281,100,5,5),
    new SimDataItem(41.029079,-74.641220,100,5,5),
    new SimDataItem(41.029160,-74.641151,100,5,5),
    new SimDataItem(41.029236,-74.641098,100,5,5),
    new SimDataItem(41.029316,-74.641060,100,5,5),
    new SimDataItem(41.029411,-74.641014,100,5,5),
    new SimDataItem(41.029499,-74.640961,100,5,5),
    new SimDataItem(41.029591,-74.640907,100,5,5),
    new SimDataItem(41.029675,-74.640877,100,5,5),
    new SimDataItem(41.029743,-74.640846,100,5,5),
    new SimDataItem(41.029831,-74.640793,100,5,5),
    new SimDataItem(41.029919,-74.640747,100,5,5),
    new SimDataItem(41.030006,-74.640724,100,5,5),
    new SimDataItem(41.030094,-74.640701,100,5,5),
    new SimDataItem(41.030170,-74.640686,100,5,5),
    new SimDataItem(41.030247,-74.640656,100,5,5),
    new SimDataItem(41.030327,-74.640625,100,5,5),
    new SimDataItem(41.030396,-74.640602,100,5,5),
    new SimDataItem(41.030464,-74.640579,100,5,5),
    new SimDataItem(41.030560,-74.640564,100,5,5),
    new SimDataItem(41.030655,-74.640556,100,5,5),
    new SimDataItem(41.030750,-74.640549,100,5,5),
    new SimDataItem(41.030834,-74.640533,100,5,5),
    new SimDataItem(41.030907,-74.640526,100,5,5),
    new SimDataItem(41.030930,-74.640518,100,5,5),
    new SimDataItem(41.031212,-74.640511,100,5,5),
    new SimDataItem(41.031296,-74.640495,100,5,5),
    new SimDataItem(41.031372,-74.640488,100,5,5),
    new SimDataItem(41.031448,-74.640488,100,5,5),
    new SimDataItem(41.031536,-74.640480,100,5,5),
    new SimDataItem(41.031620,-74.640472,100,5,5),
    new SimDataItem(41.031712,-74.640480,100,5,5),
    new SimDataItem(41.031780,-74.640526,100,5,5),
    new SimDataItem(41.031834,-74.640617,100,5,5),
    new SimDataItem(41.031891,-74.640724,100,5,5),
    new SimDataItem(41.031940,-74.640854,100,5,5),
    new SimDataItem(41.031994,-74.640968,100,5,5),
    new SimDataItem(41.032047,-74.641075,100,5,5),
    new SimDataItem(41.032139,-74.641190,100,5,5),
    new SimDataItem(41.032227,-74.641319,100,5,5),
    new SimDataItem(41.032280,-74.641418,100,5,5),
    new SimDataItem(41.032322,-74.641518,100,5,5),
    new SimDataItem(41.032318,-74.641617,100,5,5),
    new SimDataItem(41.032337,-74.641708,100,5,5),
    new SimDataItem(41.032375,-74.641792,100,5,5),
    new SimDataItem(41.032421,-74.641861,100,5,5),
    new SimDataItem(41.032475,-74.641937,100,5,5),
    new SimDataItem(41.032558,-74.642006,100,5,5),
    new SimDataItem(41.032623,-74.642105,100,5,5),
    new SimDataItem(41.032681,-74.642197,100,5,5),
    new SimDataItem(41.032745,-74.642265,100,5,5),
    new SimDataItem(41.032803,-74.642326,100,5,5),
    new SimDataItem(41.032875,-74.642403,100,5,5),
    new SimDataItem(41.032944,-74.642487,100,5,5),
    new SimDataItem(41.032993,-74.642563,100,5,5),
    new SimDataItem(41.033039,-74.642632,100,5,5),
    new SimDataItem(41.033085,-74.642700,100,5,5),
    new SimDataItem(41.033150,-74.642776,100,5,5),
    new SimDataItem(41.033222,-74.642860,100,5,5),
    new SimDataItem(41.033283,-74.642952,100,5,5),
    new SimDataItem(41.033337,-74.643044,100,5,5),
    new SimDataItem(41.033382,-74.643135,100,5,5),
    new SimDataItem(41.033421,-74.643219,100,5,5),
    new SimDataItem(41.033443,-74.643303,100,5,5),
    new SimDataItem(41.033466,-74.643394,100,5,5),
    new SimDataItem(41.033501,-74.643478,100,5,5),
    new SimDataItem(41.033524,-74.643555,100,5,5),
    new SimDataItem(41.033550,-74.643646,100,5,5),
    new SimDataItem(41.033588,-74.643745,100,5,5),
    new SimDataItem(41.033627,-74.643845,100,5,5),
    new SimDataItem(41.033657,-74.643959,100,5,5),
    new SimDataItem(41.033680,-74.644058,100,5,5),
    new SimDataItem(41.033699,-74.644165,100,5,5),
    new SimDataItem(41.033722,-74.644272,100,5,5),
    new SimDataItem(41.033745,-74.644386,100,5,5),
    new SimDataItem(41.033772,-74.644501,100,5,5),
    new SimDataItem(41.033787,-74.644600,100,5,5),
    new SimDataItem(41.033806,-74.644691,100,5,5),
    new SimDataItem(41.033825,-74.644829,100,5,5),
    new SimDataItem(41.033848,-74.644943,100,5,5),
    new SimDataItem(41.033871,-74.645050,100,5,5),
    new SimDataItem(41.033886,-74.645149,100,5,5),
    new SimDataItem(41.033897,-74.645256,100,5,5),
    new SimDataItem(41.033909,-74.645370,100,5,5),
    new SimDataItem(41.033951,-74.645470,100,5,5),
    new SimDataItem(41.033997,-74.645561,100,5,5),
    new SimDataItem(41.034046,-74.645653,100,5,5),
    new SimDataItem(41.034088,-74.645760,100,5,5),
    new SimDataItem(41.034130,-74.645874,100,5,5),
    new SimDataItem(41.034168,-74.645988,100,5,5),
    new SimDataItem(41.034206,-74.646088,100,5,5),
    new SimDataItem(41.034233,-74.646187,100,5,5),
    new SimDataItem(41.034267,-74.646286,100,5,5),
    new SimDataItem(41.034298,-74.646385,100,5,5),
    new SimDataItem(41.034328,-74.646500,100,5,5),
    new SimDataItem(41.034355,-74.646629,100,5,5),
    new SimDataItem(41.034382,-74.646759,100,5,5),
    new SimDataItem(41.034416,-74.646858,100,5,5),
    new SimDataItem(41.034435,-74.646912,100,5,5),
    new SimDataItem(41.034389,-74.646935,100,5,5),
    new SimDataItem(41.034363,-74.646942,100,5,5),
    new SimDataItem(41.034363,-74.646942,100,5,5)
	};

	/**
	 * Private, so instances can only be created through getInstance. Construction does no more
	 * than select the table; the cursor is left at its default of 0, so a new instance always
	 * begins at the first entry.
	 */
	private AndroidSensorLocationSimData() {
		// Selects the built-in table and caches its length, so m_CurrentSet and m_CurrentSetCount
		// are valid before any call to generateNextSimulatorSequence.
		setSimulationDataSet(LOCATIONSIMDATA_DATASET_5K);
	}
	
	/**
	 * Returns the same object on every call until releaseInstance, so all callers share a single
	 * cursor. If one caller takes entry 0 and another caller then asks for a fix, the second one
	 * receives entry 1, not entry 0.
	 */
	public static AndroidSensorLocationSimData getInstance() {
		// First use, or first use after releaseInstance: build the instance now. The constructor
		// has already selected the table, so the returned object is ready to generate fixes.
		if(null == instance) {
			instance = new AndroidSensorLocationSimData();
		}
		// Callers can therefore rely on a non-null result on every path.
		return instance;
	}
	
	/**
	 * Only forgets the shared reference. Code that still holds the old object can keep calling it
	 * with its own cursor, independent of the new instance that the next getInstance creates.
	 */
	public static void releaseInstance() {
		// Clearing the reference is what makes the next getInstance build a new object starting at
		// the first entry.
		instance = null;
	}

	/**
	 * Table that the cursor indexes, set by setSimulationDataSet. It refers to the static array
	 * itself, so every instance reads the same SimDataItem objects.
	 */
	SimDataItem[] m_CurrentSet;
	/**
	 * Cached table length used as the wrap bound. It must always equal m_CurrentSet's length,
	 * because generateNextSimulatorSequence compares the cursor against this field and not against
	 * the array's own length.
	 */
	int m_CurrentSetCount;
		
	/**
	 * Builds a Location from the entry at the cursor, then advances the cursor, wrapping to 0
	 * after the last entry. Calls therefore cycle through the table without end. The cursor is
	 * read several times before it is incremented, so every value in one result comes from the
	 * same entry. With a three-entry table, successive calls would return entries 0, 1, 2, 0, 1
	 * and so on.
	 */
	public Location generateNextSimulatorSequence() {
		
		// This first Location carries only the coordinates. It is used as the source for the copy
		// made a few steps below.
		Location loc = new Location("");
		// The float field widens to the double that setLatitude takes. Widening is exact, so the
		// value is the float-rounded one from the SimDataItem constructor.
		loc.setLatitude(m_CurrentSet[m_CurrentSimulatorDataItem].latitude);
		loc.setLongitude(m_CurrentSet[m_CurrentSimulatorDataItem].longitude);
		
		// Read into locals before the copy is made, so they can be applied to the copy afterwards.
		float altitude = m_CurrentSet[m_CurrentSimulatorDataItem].altitude;
		// The horizontal value is the one used as the fix's accuracy.
		float accuracy = m_CurrentSet[m_CurrentSimulatorDataItem].horizontalAccuracy;

		// The copy constructor copies the coordinates from loc. Only l is configured further and
		// returned; loc is not used again.
		Location l = new Location(loc);
		// setAltitude takes a double, so the float widens exactly. With the built-in table every
		// fix reports an altitude of 100.
		l.setAltitude(altitude);
		// Setting the accuracy also makes the Location report that it has an accuracy value. With
		// the built-in table that value is 5 on every fix.
		l.setAccuracy(accuracy);
		// Milliseconds since the epoch at the moment of the call. The gap between two fixes' times
		// therefore matches the real delay between the two calls, not a fixed sampling interval.
		l.setTime(new Date().getTime());
		
		// wrap around to the start of the set
		m_CurrentSimulatorDataItem++;
		// The cursor has just moved past the entry that was read. It reaches m_CurrentSetCount
		// only after the last entry has been returned.
		if(m_CurrentSimulatorDataItem >= m_CurrentSetCount)
		{
			// Going back to 0 instead of stopping is what makes the sequence endless: the fix
			// after the last table entry is the first table entry again.
			m_CurrentSimulatorDataItem = 0;
		}

		// A new Location is created on every call and the simulator keeps no reference to it, so
		// the caller may change it freely.
		return (l);
		
	}

	/**
	 * Rewinds the sequence so that the next generateNextSimulatorSequence call returns the first
	 * entry again. The selected table is left as it is.
	 */
	public void resetSimulatorData() {
		// Any value in range works as a starting point, but 0 matches the state of a newly
		// constructed instance.
		m_CurrentSimulatorDataItem = 0;
	}
	
	/**
	 * Points the instance at the built-in table and caches its length. The cursor is not touched,
	 * so to start a newly selected table from its first entry, call resetSimulatorData as well.
	 */
	public void setSimulationDataSet(int set) {
		// only one data set, the argument is ignored
		m_CurrentSet = sd5KSet;
		// Assigned together with m_CurrentSet so that the wrap bound always matches the table the
		// cursor indexes.
		m_CurrentSetCount = sd5KSet.length;
	}

}
