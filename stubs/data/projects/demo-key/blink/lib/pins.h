#define PIN_LED0 22
