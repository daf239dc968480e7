package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.InputsData;
import fr.welmevio.connectedpool.data_model.models.IpxData;

/**
 * An IPX module (type 253) behind a pool controller: a pool-tech electrolyzer (ipx type 1) or a
 * sweeler robot (ipx type 2). Its two outputs carry the module state as JSON, its two inputs the
 * redox and pH measures.
 */
public class IPX extends Product {

    public static final int TYPE = 253;

    public IPX() {
        super();
        manufacturerData.mType = TYPE;
        manufacturerData.setNbOut(2);
        manufacturerData.setNbIn(2);
        ipxData = new IpxData();
        inputsData = new InputsData();
    }
}
