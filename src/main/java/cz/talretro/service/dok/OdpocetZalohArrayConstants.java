package cz.talretro.service.dok;

/**
 * Oznacuje helpery, ktere castky k odpoctu zalohy nebo zalohoveho danoveho dokladu predavaji
 * polem: jedina castka u neucetni zalohy, jinak trinact castek po sazbach DPH (osvobozeno,
 * zaklad/DPH/celkem snizene, zakladni a druhe snizene sazby a procenta tri sazeb).
 */
public interface OdpocetZalohArrayConstants {
}
