package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.data_model.models.InputsData;
import fr.welmevio.connectedpool.data_model.models.IpxData;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;

/**
 * A pool controller with programs (pool command 21, its variable-speed pump version 48, pool box
 * 33, multi-purpose controller 151): one program per output, temperature and shutter inputs, and
 * the list of the IPX modules that hang on it.
 */
public class LRPC_EU extends Product {

    public LRPC_EU() {
        this(21);
    }

    public LRPC_EU(int type) {
        super();
        manufacturerData.mType = type;
        manufacturerData.setNbOut(PoolProgramming.DEFAULT_PROGRAM_COUNT);
        manufacturerData.setNbIn(2);
        poolProgramming = new PoolProgramming();
        inputsData = new InputsData();
        ipxData = new IpxData();
    }
}
