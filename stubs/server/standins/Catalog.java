/*
 * Stand-in for the parts catalog's vehicle service (SOAP: GetVehicleYears, GetVehicleMakes,
 * GetVehicleModels, GetVehicleFromVIN) and the licence plate service. Vehicles come from
 * stubs/vehicles.txt: VIN prefix|make code|make|model code|model|engine code|engine|first year|last year.
 * A VIN is decoded from its prefix and its model-year character (position 10). Plates come from
 * stubs/plates.txt: state|plate|VIN.
 */
package standins;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class Catalog {
    private static final String YEAR_CODES = "ABCDEFGHJKLMNPRSTVWXY123456789";

    private static List<String[]> vehicles() throws Exception {
        List<String[]> rows = new ArrayList<>();
        for (String line : StandIns.read("stubs/vehicles.txt").split("\n")) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                rows.add(line.trim().split("\\|"));
            }
        }
        return rows;
    }

    /** The SOAP body answering the catalog request, or null (a fault) for an unknown operation. */
    static String answer(String request) throws Exception {
        String year = StandIns.tag(request, "vehicleYear");
        String make = StandIns.tag(request, "vehicleMakeCode");
        String operation = request.contains("GetVehicleFromVIN") ? "GetVehicleFromVIN" : request.contains("GetVehicleModels") ? "GetVehicleModels"
                : request.contains("GetVehicleMakes") ? "GetVehicleMakes" : request.contains("GetVehicleYears") ? "GetVehicleYears" : null;
        if (operation == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        if (operation.equals("GetVehicleFromVIN")) {
            String vin = StandIns.tag(request, "vinCode").toUpperCase();
            for (String[] v : vehicles()) {
                int y = vin.length() == 17 ? 2010 + YEAR_CODES.indexOf(vin.charAt(9)) : 0;
                if (vin.startsWith(v[0]) && y >= Integer.parseInt(v[7]) && y <= Integer.parseInt(v[8])) {
                    result.append("<a:Year>").append(y).append("</a:Year><a:MakeCode>").append(v[1]).append("</a:MakeCode><a:MakeText>").append(v[2])
                            .append("</a:MakeText><a:ModelCode>").append(v[3]).append("</a:ModelCode><a:ModelText>").append(v[4])
                            .append("</a:ModelText><a:EngineCode>").append(v[5]).append("</a:EngineCode><a:EngineText>").append(v[6]).append("</a:EngineText>");
                    break;
                }
            }
            String found = result.length() == 0 ? "" : "<GetVehicleFromVINResult xmlns:a=\"http://www.catalogvendor.example/data\">" + result + "</GetVehicleFromVINResult>";
            return "<GetVehicleFromVINResponse xmlns=\"http://www.catalogvendor.example/CatalogService\">" + found + "</GetVehicleFromVINResponse>";
        }
        TreeMap<String, String> items = new TreeMap<>();
        for (String[] v : vehicles()) {
            for (int y = Integer.parseInt(v[7]); y <= Integer.parseInt(v[8]); y++) {
                if (operation.equals("GetVehicleYears")) {
                    items.put(String.valueOf(y), String.valueOf(y));
                } else if (String.valueOf(y).equals(year) && operation.equals("GetVehicleMakes")) {
                    items.put(v[1], v[2]);
                } else if (String.valueOf(y).equals(year) && v[1].equals(make)) {
                    items.put(v[3], v[4]);
                }
            }
        }
        String kind = operation.substring("GetVehicle".length(), operation.length() - 1);
        for (String code : items.keySet()) {
            result.append("<a:Vehicle").append(kind).append("><a:").append(kind).append("Code>").append(code).append("</a:").append(kind)
                    .append("Code><a:").append(kind).append("Text>").append(items.get(code)).append("</a:").append(kind).append("Text></a:Vehicle").append(kind).append(">");
        }
        return "<" + operation + "Response xmlns=\"http://www.catalogvendor.example/CatalogService\"><" + operation
                + "Result xmlns:a=\"http://www.catalogvendor.example/data\">" + result + "</" + operation + "Result></" + operation + "Response>";
    }

    /** The VIN registered for the plate in the state, or null. */
    static String plate(String plate, String state) throws Exception {
        for (String line : StandIns.read("stubs/plates.txt").split("\n")) {
            String[] p = line.trim().split("\\|");
            if (p.length == 3 && p[0].equalsIgnoreCase(state) && p[1].equalsIgnoreCase(plate)) {
                return p[2];
            }
        }
        return null;
    }
}
