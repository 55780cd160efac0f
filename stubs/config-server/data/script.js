console.log("config server stand-in");
