package com.dornetia.sdk.store.testmode

import com.dornetia.sdk.store.abstractions.product.ApiStoreProduct
import com.dornetia.sdk.store.testmode.models.DornetiaProduct

/**
 * A product that is used in test mode.
 */
class TestStoreProduct(dornetiaProduct: DornetiaProduct): ApiStoreProduct(dornetiaProduct)
