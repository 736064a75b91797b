/*
 * Keeps the app's list of StoreProduct records as a lazily created singleton, persisted as a
 * Gson-serialised JSON array in a private file. getInstance first tries load, which yields null
 * for a missing, empty or unparseable file, and then falls back to an empty list. Changes made
 * through addProduct or directly to product fields stay in memory until the static save writes the
 * singleton's list back. saveProductForPrivilege records a new purchase end to end. The remaining
 * static helpers map privilege ids to Google Play product ids and back.
 */
package com.elvalio.kit.commerce;

import android.content.Context;

import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.filestorage.FileUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

public class StoreProducts {

    private static final String FILE_NAME = "store_products_list_file";

    public static final String TAG = "StoreProducts";

    // Google Play Store Product Ids

    private static final String PLUS_HR = "plus_hr";

    private static final String FITNESS_ASSESSMENTS = "com.digifit.fitness_assessments";
    private static final String ENABLE_SENSORS = "com.digifit.enable_sensors";

    private static final String GO_PRO = "com.digifit.go_pro";
    private static final String PRO_PLUS = "pro_plus";
    private static final String STAR = "star";




    /**
     * Shared instance returned by getInstance; save always writes this object's list, so it must
     * be set before save runs.
     */
    public static StoreProducts instance = null;

    private ArrayList<StoreProduct> products = null;
    private String version;

    private Context context = null;

    private StoreProducts(Context context) {
        // Holding only the application context keeps the long-lived singleton from retaining an
        // activity.
        this.context = context.getApplicationContext();
        products = new ArrayList<StoreProduct>();
    }

    /**
     * A loaded list that holds no products is discarded and replaced by a fresh empty instance,
     * which has the same effect.
     */
    public static StoreProducts getInstance(Context context) {
        if (instance == null) {
            instance = load(context);
            if (instance == null) {
                instance = new StoreProducts(context);
            }
        }
        return instance;
    }

    /**
     * Serialises instance.products, not a list passed in, so every save, including clear on any
     * object, writes the singleton's current list.
     */
    public static void save(Context context) {
        Gson gson = new Gson();
        String jsonList = gson.toJson(instance.products);
        FileUtil.writeToFile(context, FILE_NAME, jsonList);
    }

    /**
     * A JSON syntax error returns null instead of throwing. An absent file, a null parse or an
     * empty array also return null, leaving getInstance to create the object.
     */
    public static StoreProducts load(Context context) {
        Gson gson = new Gson();
        Type listType = new TypeToken<Collection<StoreProduct>>() {}.getType();
        String jsonList = FileUtil.readFromFile(context, FILE_NAME);
        DebugLog.i(TAG, "load: " + jsonList);
        StoreProducts storeProducts = new StoreProducts(context);
        try {
            storeProducts.products = gson.fromJson(jsonList, listType);
        } catch (JsonSyntaxException e) {
            DebugLog.e(TAG, "load(): JsonSyntaxException: " + e);
            return null;
        }
        if (storeProducts.products != null && !storeProducts.products.isEmpty()) {
            return storeProducts;
        }
        return null;
    }

    /**
     * Replaces the list and persists the now-empty array at once.
     */
    public void clear() {
        products = new ArrayList<StoreProduct>();
        save(context);
    }

    /**
     * When addPurchaseDate is true the product is dated now, marked unlimited and given the add
     * method. Otherwise it has no date, a duration of 0 and add method 0, so hasPurchased is
     * false. The new product is appended without saving.
     */
    public StoreProduct addProduct(int privilegeId, boolean addPurchaseDate, int addPrivilegeMethod) {
        StoreProduct storeProduct = new StoreProduct();
        storeProduct.privilegeId = privilegeId;
        if (addPurchaseDate) {
            storeProduct.productPurchased();
            storeProduct.privilegeAddMethod = addPrivilegeMethod;
        }
        products.add(storeProduct);
        return storeProduct;
    }

    public int getNumProducts() {
        return products.size();
    }

    public void clearAllSyncedPrivileges() {
        // Matches are gathered first and removed afterwards, so the list is not changed while the
        // index loop walks it. Nothing is saved here.
        ArrayList<StoreProduct> removeList = new ArrayList<StoreProduct>();
        for (int nProduct = 0; nProduct < getNumProducts(); nProduct++) {
            StoreProduct product = products.get(nProduct);
            if (product.sentToServer)
                removeList.add(product);
        }
        products.removeAll(removeList);
    }

    /**
     * Returns the first product with the id, or null; the long argument is compared with the int
     * field after widening.
     */
    public StoreProduct getProductForPrivilegeId(long privilegeId) {
        StoreProduct product = null;
        for (int nProduct = 0; nProduct < getNumProducts(); nProduct++) {
            StoreProduct candidate = products.get(nProduct);
            if (privilegeId == candidate.privilegeId) {
                product = candidate;
                break;
            }
        }
        return product;
    }

    public StoreProduct getProductByIndex(int index) {
        StoreProduct product = null;
        if (index >= 0 && index < getNumProducts()) {
            product = products.get(index);
        }
        return product;
    }

    public boolean hasPurchasedAnything() {
        boolean hasPurchasedAnything = false;
        for (int nProduct = 0; nProduct < getNumProducts(); nProduct++) {
            if (products.get(nProduct).hasPurchased()) {
                hasPurchasedAnything = true;
                break;
            }
        }
        return hasPurchasedAnything;
    }

    /**
     * Checks only the first product with this id: the loop breaks on the first match whether or
     * not it is still active.
     */
    public boolean hasPurchasedAccessToPrivilege(int privilegeId) {
        boolean hasPurchasedAccessToPrivilege = false;
        for (int nProduct = 0; nProduct < getNumProducts(); nProduct++) {
            StoreProduct product = products.get(nProduct);
            if (privilegeId != product.privilegeId)
                continue;
            if (product.hasPurchased()) {
                hasPurchasedAccessToPrivilege = true;
            }
            break;
        }
        return hasPurchasedAccessToPrivilege;
    }

    /**
     * Save any purchase information locally for later posting to the server
     */
    public static void saveProductForPrivilege(Context context, int privilege, String receiptId) {
        // An existing product is renewed through productPurchased and keeps its receipt. A new one
        // is added with add method 1, its Google Play id and the receipt.
        StoreProducts products = StoreProducts.getInstance(context);
        StoreProduct product = products.getProductForPrivilegeId(privilege);
        if (product != null) {
            product.productPurchased();
        } else {
            product = products.addProduct(privilege, true, 1);
            product.googlePlayProductId = getPrivilegeProductId(privilege);
            product.googlePlayProductReceipt = receiptId;
            // Set initial subscription times
            if (privilege == 10001) {
                product.daysPurchased = 365;
            } else if (privilege == 10006) {
                product.daysPurchased = 365;
            } else if (privilege == 10007) {
                product.daysPurchased = 365;
            } else if (privilege == 10009) {
                product.daysPurchased = 365;
            } else if (privilege == 10010) {
                product.daysPurchased = 365;
            }
        }
        DebugLog.i(TAG, "saveProductForPrivilege(): GPlay item id: " + product.googlePlayProductId);
        // Persists immediately, so the purchase survives even if the server sync never runs.
        StoreProducts.save(context);
    }

    /**
     * The six fixed ids come back unchanged. 10006 and 10007 get a one-letter suffix chosen by the
     * first build check that is true, defaulting to "d", so 10006 on a build where isICardioBuild
     * is true gives "dfdrd_prem_y_c". An id not in the switch gives an empty string.
     */
    public static String getPrivilegeProductId(int privilegeId) {
        String productSuffix = "";
        String productId = "";
        boolean useSuffix = false;
        switch (privilegeId) {
            case 10001:
                useSuffix = false;
                productId = FITNESS_ASSESSMENTS;
                break;
            case 10006:
                useSuffix = true;
                productId = "dfdrd_prem_y_";
                break;
            case 10007:
                useSuffix = true;
                productId = "dfdrd_train_y_";
                break;
            case 10002:
                useSuffix = false;
                productId = ENABLE_SENSORS;
                break;
            case 10004:
                useSuffix = false;
                productId = GO_PRO;
                break;
            case 10008:
                useSuffix = false;
                productId = PLUS_HR;
                break;
            case 10009:
                useSuffix = false;
                productId = PRO_PLUS;
                break;
            case 10010:
                useSuffix = false;
                productId = STAR;
                break;
        }
        if (useSuffix) {
            productSuffix = "d";
            if (AppBuild.isICardioBuild() == true) {
                productSuffix = "c";
            } else if (AppBuild.isIBikerBuild() == true) {
                productSuffix = "b";
            } else if (AppBuild.isIRunnerBuild() == true) {
                productSuffix = "r";
            } else if (AppBuild.isISpinBuild() == true) {
                productSuffix = "s";
            } else if (AppBuild.isFreeBuild() == true) {
                productSuffix = "d";
            } else {
                productSuffix = "d";
            }
        }
        return String.format("%s%s", productId, productSuffix);
    }

    /**
     * Maps only the six unsuffixed ids back; suffixed ids, null and unknown strings give 0.
     * Calling equals on the constants avoids a NullPointerException when productId is null.
     */
    public static int getPrivilegeIdForGooglePlayProductId(String productId) {
        DebugLog.i(TAG, "getPrivilegeIdForGooglePlayProductId(): " + productId);
        int privilegeId = 0;
        if (ENABLE_SENSORS.equals(productId)) {
            privilegeId = 10002;
        } else if (FITNESS_ASSESSMENTS.equals(productId)) {
            privilegeId = 10001;
        } else if (GO_PRO.equals(productId)) {
            privilegeId = 10004;
        } else if (PLUS_HR.equals(productId)) {
            privilegeId = 10008;
        } else if (PRO_PLUS.equals(productId)) {
            privilegeId = 10009;
        } else if (STAR.equals(productId)) {
            privilegeId = 10010;
        }
        return privilegeId;
    }

}
