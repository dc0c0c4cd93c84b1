package jpos.voucher;

/**
 * Functional implementation of voucher gateway.
 * MyImpl::new is valid.
 */

@FunctionalInterface
public interface IGatewayCreator {
    /**
     * Builds the gateway for one store; a constructor taking the store idx fits this shape.
     */
    IVoucherGateway create(long storeIdx) throws VoucherGatewayException;
}
