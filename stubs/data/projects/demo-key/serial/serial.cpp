#include <Arduino.h>

void setup() {
	Serial.begin(9600);
}

void loop() {
	Serial.println("hello");
	delay(1000);
}
