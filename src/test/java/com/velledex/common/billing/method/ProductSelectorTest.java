package com.velledex.common.billing.method;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductForClient;

import org.junit.Test;

import java.util.Arrays;

/**
 * The product offered is the one whose billing method ranks best; a deprecated method is never
 * chosen.
 */
public class ProductSelectorTest {

    /**
     * A product with only an id and a billing method set.
     */
    private static ProductForClient product(String id, ProductBillingMethod method) {
        ProductForClient product = new ProductForClient();
        product.setProductId(id);
        product.setProductBillingMethod(method);
        return product;
    }

    @Test
    public void bestRankedBillingMethodWins() {
        ProductForClient boku = product("boku", ProductBillingMethod.SPRINT_BOKU_SERVICE);
        ProductForClient play = product("play", ProductBillingMethod.GOOGLE_PLAY_STORE);
        ProductForClient itunes = product("itunes", ProductBillingMethod.ITUNES);

        // The Play product comes last in the list, so winning shows that rank decides, not
        // position.
        assertSame(play, new ProductSelector(Arrays.asList(boku, itunes, play)).getPreferredProduct());
        // A lone product is chosen even when its method ranks low.
        assertSame(boku, new ProductSelector(Arrays.asList(boku)).getPreferredProduct());
    }

    @Test
    public void deprecatedOrMissingMethodsOfferNothing() {
        // A list with only deprecated methods offers nothing, the same as an empty list.
        assertNull(new ProductSelector(Arrays.asList(product("old", ProductBillingMethod.DEPRECATED))).getPreferredProduct());
        assertNull(new ProductSelector(Arrays.<ProductForClient>asList()).getPreferredProduct());
        // A null method ranks as UNKNOWN and does not throw.
        assertSame(ProductBillingMethod.UNKNOWN,
                new BillingMethodSelector(Arrays.asList((ProductBillingMethod) null)).selectBest());
    }
}
